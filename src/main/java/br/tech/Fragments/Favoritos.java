/*
 * Shows the user's favourite bus lines in a spinner, with the selected line's timetable, after
 * making sure the timetable database file exists and is at the expected version. onCreateView
 * builds a Handler first, then wires the views and calls verificaDB, which either opens the file
 * or starts a download thread. Everything that touches the UI runs as a numbered message (arg2) on
 * that handler, so background threads, the broadcast receiver and the database object all steer
 * the screen by posting codes. Code 5 reopens the database and asks it to stream favourite rows
 * back to the handler as further codes.
 */
package br.tech.Fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import br.tech.BancoBuz;
import br.tech.UI.Op_Favoritos;
import br.tech.bustime.R;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import emb.File.Criar;
import emb.Logs.Elog;
import emb.Profile.Arg1;
import emb.Profile.Familia;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class Favoritos extends Fragment {
	public String CATEGORIA = "Favoritos";
	public String linkDB = "http://downloads.example/wp-content/plugins/downloads-manager/upload/horarios.db";
	/**
	 * Used both as the BufferedOutputStream size and as the chunk size for each read while
	 * downloading.
	 */
	private static final int Download_buffer = 4096;

	private LocalBroadcastManager localBroadcastManager;
	private BancoBuz bancoBuz;
	private ArrayAdapter<String> adLinhas;
	private Handler handler;
	private Message msg;
	private Bundle bundle;
	private ArrayList<String> linhas;
	private ProgressDialog dialog;

	/**
	 * Becomes true once the database is usable, either when the stored version matches or when a
	 * download attempt finishes; the favourite button only writes to the database while it is
	 * true.
	 */
	private boolean dblivre = false;
	/**
	 * Set just before the download progress dialog is shown, so that a later code 5 reload knows
	 * there is a dialog to dismiss.
	 */
	private boolean dialogAberto = false;
	/**
	 * Becomes 1 after any spinner selection or button press; code 4 uses it so the "no favourites"
	 * alert only appears once the user has interacted, not on the first silent load.
	 */
	private int selecionou = 0;
	EasyTracker tracker;

	// GUI
	private TextView tvHorarios;
	private Spinner spLinhas;
	private Button btFavorito;
	private View view;
	private Criar criar;
	private boolean favorito;

	/**
	 * Answers local "Favoritos" broadcasts: AtualizaLista schedules a full reload (code 5) and
	 * EnvFavoritos re-sends the current line (code 6), both after 500 ms. Both flags are checked,
	 * so one intent can trigger both.
	 */
	public final BroadcastReceiver F_Receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("Favoritos")) {
				Elog.d(CATEGORIA, "Action " + action);
				if (intent.getExtras().getBoolean("AtualizaLista")) {
					msg = new Message();
					msg.what = Familia.BANCO_DADOS;
					msg.arg1 = Arg1.BACKGROUND;
					msg.arg2 = 5;
					handler.sendMessageDelayed(msg, 500);
				}
				if (intent.getExtras().getBoolean("EnvFavoritos")) {
					msg = new Message();
					msg.what = Familia.BANCO_DADOS;
					msg.arg1 = Arg1.BACKGROUND;
					msg.arg2 = 6;
					handler.sendMessageDelayed(msg, 500);
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Elog.d(CATEGORIA, getActivity().getApplicationContext().getPackageName()
				+ " onCreate .");
		view = inflater.inflate(R.layout.t_favoritos, container, false);
		// A retained child fragment would already occupy the container after recreation; adding
		// only when none is found avoids stacking a second Op_Favoritos.
		if (getChildFragmentManager().findFragmentById(R.id.op_favoritos) == null) {
			getChildFragmentManager().beginTransaction()
					.add(R.id.op_favoritos, new Op_Favoritos()).commit();
		}
		tracker = EasyTracker.getInstance(getActivity());
		tracker.set("&cd", CATEGORIA);

		// Registered through the application-context instance, which is the same one onDestroyView
		// unregisters from, so each view creation is matched by one removal.
		LocalBroadcastManager.getInstance(
				getActivity().getApplicationContext()).registerReceiver(
				F_Receiver,
				new IntentFilter("Favoritos"));

		localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		// The handler must exist before click() and verificaDB(), since both post messages to it
		// straight away.
		atualiza();
		initView();
		criar = new Criar();
		click();
		verificaDB();
		Elog.getLogANR(getActivity(), getActivity().getPackageName());
		Elog.d(CATEGORIA,
				getActivity().getApplicationContext().getPackageName()
						+ " onCreate Fim");
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LocalBroadcastManager.getInstance(
				getActivity().getApplicationContext()).unregisterReceiver(F_Receiver);
	}

	@Override
	public void onStart() {
		super.onStart();
		tracker.send(MapBuilder
				.createAppView()
				.build());
	}

	public void initView() {
		Elog.d(CATEGORIA, getActivity().getApplicationContext().getPackageName()
				+ " initView .");

		spLinhas = (Spinner) view.findViewById(R.id.spinnerLinhas);
		tvHorarios = (TextView) view.findViewById(R.id.horarios);
		btFavorito = (Button) view.findViewById(R.id.button);

		tvHorarios.setVisibility(View.INVISIBLE);
		linhas = new ArrayList<String>();
		// The adapter wraps the linhas list itself, so the handler's codes change the spinner
		// contents by adding to or clearing that list and then re-attaching the adapter.
		adLinhas = new ArrayAdapter<String>(getActivity()
				.getApplicationContext(), R.layout.spinner_layout_item, linhas);
		adLinhas.setDropDownViewResource(R.layout.spinner_layout_drop_down_item);
		Elog.d(CATEGORIA, getActivity().getPackageName() + " initView Fim");
	}

	public void click() {
		Elog.d(CATEGORIA, getActivity().getApplicationContext().getPackageName()
				+ " click .");
		spLinhas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Rebuilds the timetable text from the row the database returns for the chosen
				// line, then tells other listeners which line is selected through a HORARIOS
				// broadcast.
				selecionou = 1;
				tvHorarios.setText("");
				Bundle bundle = bancoBuz.getLinha(spLinhas.getSelectedItem()
						.toString());
				tvHorarios.append("\n" + bundle.getString("Horarios"));
				tvHorarios.append("\n\n*Apenas horários comumente utilizados");

				localBroadcastManager.sendBroadcast(new Intent("HORARIOS")
						.putExtra("Linha", spLinhas.getSelectedItem()
								.toString()));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// onNothingSelected can run when the spinner is empty, so a null selection ends
				// here before toString() is reached.
				if (spLinhas.getSelectedItem() == null) {
					return;
				}
				localBroadcastManager.sendBroadcast(new Intent("HORARIOS")
						.putExtra("Linha", spLinhas.getSelectedItem()
								.toString()));
			}
		});
		btFavorito.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (spLinhas.getSelectedItem() == null) {
					return;
				}
				// The database is only written once dblivre is set; before that the press still
				// triggers a reload and the broadcasts below.
				if (dblivre) {
					selecionou = 1;
					favorito = false;
					bancoBuz.putFavorito(spLinhas.getSelectedItem().toString(),
							0);
				}

				// Code 5 reloads the favourites 50 ms later. The "Linhas" broadcast asks other
				// screens to refresh their lists.
				msg = new Message();
				msg.what = Familia.BANCO_DADOS;
				msg.arg1 = Arg1.BACKGROUND;
				msg.arg2 = 5;
				handler.sendMessageDelayed(msg, 50);
				localBroadcastManager.sendBroadcast(new Intent("Linhas")
						.putExtra("AtualizaLista", true));
				localBroadcastManager.sendBroadcast(new Intent("HORARIOS")
						.putExtra("Linha", spLinhas.getSelectedItem()
								.toString()));
			}
		});
		Elog.d(CATEGORIA, getActivity().getApplicationContext().getPackageName()
				+ " click Fim");
	}

	public void atualiza() {
		Elog.d(CATEGORIA, getActivity().getApplicationContext().getPackageName()
				+ " atualiza .");
		// A Handler made with no Looper binds to the thread that calls atualiza (the UI thread
		// from onCreateView), which lets the download and deletion threads update dialogs and
		// views safely by posting here. Only messages whose what and arg1 match the family and
		// background constants are acted on.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Every code reads its payload from the same bundle field, so codes 1 and 3 rely
				// on the sender putting the line name under "Linha".
				bundle = msg.getData();
				switch (msg.what) {
				case Familia.BANCO_DADOS:
					switch (msg.arg1) {
					case Arg1.BACKGROUND:
						switch (msg.arg2) {
						// Codes 0 to 4 are never posted from this class; they are expected to come
						// from the database object that code 5 passes this handler to.
						case 0:
							dblivre = true;
							break;
						case 1:
							linhas.add(bundle.getString("Linha"));
							break;
						case 2:
							Elog.d(CATEGORIA, "Atualiza Adapter");
							// Re-attaching the adapter after rows were added by codes 1 or 3 makes
							// the spinner show them, then the selected line is broadcast.
							spLinhas.setAdapter(adLinhas);
							localBroadcastManager.sendBroadcast(new Intent(
									"HORARIOS").putExtra("Linha",
									spLinhas.getItemAtPosition(
											spLinhas.getSelectedItemPosition())
											.toString()));
							break;
						case 3:
							linhas.add(bundle.getString("Linha"));
							break;
						case 4:
							// An empty favourites result clears the list. The alert appears only
							// if selecionou shows the user has already acted.
							linhas.clear();
							spLinhas.setAdapter(adLinhas);
							if (selecionou != 0) {
								AlertDialog.Builder AlertaConnect = new AlertDialog.Builder(
										getActivity());
								AlertaConnect.setTitle("Favoritos");
								AlertaConnect.setCancelable(false);
								AlertaConnect
										.setMessage("Você não possui linhas favoritas! \n"
												+ "Selecione a linha e clique na estrela para marcar como favorita.");
								AlertaConnect.setPositiveButton("Sim",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialogInterface,
													int i) {
											}
										});
								AlertaConnect.show();
							}
							break;
						case 5:
							// Full reload: clear the list, close any previous database object,
							// open a fresh one, close the download dialog if one was opened, then
							// ask for favourites. Each step has its own catch, so a failure to
							// open still leads to the getFavoritos attempt.
							linhas.clear();
							try {
								if (bancoBuz != null) {
									bancoBuz.close();
								}
								bancoBuz = new BancoBuz(getActivity()
										.getApplicationContext(), tracker);
								bancoBuz.getReadableDatabase();
							} catch (Exception e) {
								Elog.e(CATEGORIA,
										"atualiza ERRO " + e.getMessage());
								tracker.send(MapBuilder
										.createEvent(CATEGORIA,
												"atualiza",
												e.getMessage(),
												null
												)
										.build()
										);
							}
							if (dialogAberto) {
								dialog.dismiss();
							}
							try {

								bancoBuz.getFavoritos(handler);
							} catch (Exception e) {
								Elog.e(CATEGORIA,
										"atualiza ERRO1 " + e.getMessage());
								tracker.send(MapBuilder
										.createEvent(CATEGORIA,
												"atualiza",
												"1 " + e.getMessage(),
												null
												)
										.build()
										);
							}

							break;
						case 6:
							try {
								// Re-broadcasts the current spinner line. The catch covers an
								// empty spinner, where getItemAtPosition returns null.
								localBroadcastManager.sendBroadcast(new Intent(
										"HORARIOS").putExtra("Linha",
										spLinhas.getItemAtPosition(
												spLinhas.getSelectedItemPosition())
												.toString()));
							} catch (Exception e) {
								Elog.e(CATEGORIA, "ERRO6 " + e.getMessage());
							}
							break;
						// With "Sim", a thread posts code 12 (waiting dialog), waits 2 s, then
						// reruns verificaDB off the UI thread. verificaDB only posts to the
						// handler or starts threads, so that is workable. "Não" just closes the
						// current dialog.
						case 7: // Dialog Banco de dados
							AlertDialog.Builder AlertaConnect = new AlertDialog.Builder(
									getActivity());
							AlertaConnect.setTitle("Conexão");
							AlertaConnect.setCancelable(false);
							AlertaConnect
									.setMessage("É necessário uma conexão com a Internet para download do banco de dados.\nVerifique sua conexão e clique em Sim para tentar novamente.");
							AlertaConnect.setPositiveButton("Sim",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialogInterface,
												int i) {
											new Thread() {
												public void run() {
													super.run();
													Message mg = new Message();
													mg.what = Familia.BANCO_DADOS;
													mg.arg1 = Arg1.BACKGROUND;
													mg.arg2 = 12;
													handler.sendMessageDelayed(
															mg, 50);
													try {
														Thread.sleep(2000);
													} catch (InterruptedException e) {
														e.printStackTrace();
													}
													verificaDB();
												};
											}.start();
										}

									});
							AlertaConnect.setNegativeButton("Não",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialogInterface,
												int i) {
											try {
												dialog.dismiss();
											} catch (Exception e) {
											}
										}
									});
							AlertaConnect.show();
							break;
						case 8: // Banco de dados corrompido
							// Deletion is retried in a loop until delArquivo reports success, then
							// verificaDB runs again. With the file gone, verificaDB takes the
							// download path.
							new Thread() {
								public void run() {
									super.run();
									boolean deleta;
									if (Criar.getFile("/mnt/sdcard/.Tech-on/horarios.db")) {
										deleta = false;
										while (!deleta) {
											deleta = Criar
													.delArquivo("/mnt/sdcard/.Tech-on/horarios.db");
										}
									}
									verificaDB();
								};
							}.start();
							break;
						case 9: // Carregando Arquivo
							// Any earlier progress dialog is closed before a new one replaces the
							// shared dialog field. The catch covers the first call, when dialog is
							// still null.
							try {
								dialog.dismiss();
							} catch (Exception e) {
							}
							dialog = ProgressDialog.show(getActivity(),
									"",
									"Fazendo Download do Banco de Dados");
							dialog.setIndeterminate(true);
							dialog.setCanceledOnTouchOutside(true);
							dialog.setCancelable(false);
							break;
						case 10: // Fecha Carregando Arquivo
							dialog.dismiss();
							break;
						case 11: // Dialog Banco de dados
							AlertDialog.Builder AlertaConnect2 = new AlertDialog.Builder(
									getActivity());
							AlertaConnect2.setTitle("Banco de Dados");
							AlertaConnect2.setCancelable(false);
							AlertaConnect2
									.setMessage("Ocorreu um erro ao acessar o Banco de dados.\nEntre em contato com o desenvolvedor.");
							AlertaConnect2.setPositiveButton("Sim",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialogInterface,
												int i) {
										}
									});
							AlertaConnect2.show();
							break;
						case 12:
							try {
								dialog.dismiss();
							} catch (Exception e) {
							}
							dialog = ProgressDialog
									.show(getActivity(),
											"",
											"Aguardando Conexão com Internet");
							dialog.setIndeterminate(true);
							dialog.setCanceledOnTouchOutside(true);
							dialog.setCancelable(false);
							break;
						}
					}
					break;
				}
			}
		};
		Elog.d(CATEGORIA, getActivity().getApplicationContext().getPackageName()
				+ " atualiza Fim");
	}

	public void downloadDB() {

		Elog.d(CATEGORIA, getActivity().getApplicationContext().getPackageName()
				+ " downloadDB .");

		// The download runs on its own thread. Whatever happens, the finally block sets dblivre
		// and posts code 5 after 1 s, which reopens the database and dismisses the progress dialog
		// shown by code 9.
		new Thread() {
			public void run() {
				super.run();
				File out = null;
				try {

					URL url = new URL(linkDB);
					URLConnection con = url.openConnection();
					con.setUseCaches(false);

					String fileName = "horarios.db";
					// The file name is the text after the last '/'; for example ".../a/b.db" gives
					// "b.db". A URL ending in '/' gives an empty name, which falls back to
					// "horarios.db".
					int lastSlashIndex = url.toString().lastIndexOf('/');
					if (lastSlashIndex >= 0) {
						fileName = url.toString().substring(lastSlashIndex + 1);
					}

					if (fileName.equals("")) {
						fileName = "horarios.db";
					}

					BufferedInputStream inStream = new BufferedInputStream(
							con.getInputStream());
					out = new File("/mnt/sdcard/.Tech-on/" + fileName);
					FileOutputStream fos = new FileOutputStream(out);
					BufferedOutputStream bos = new BufferedOutputStream(fos,
							Download_buffer);
					byte[] data = new byte[Download_buffer];
					int len = 0;
					// The copy runs until read returns -1 at end of stream. An interrupt stops it
					// early, and the partial file is then deleted below.
					while (!isInterrupted()) {
						len = inStream.read(data, 0, data.length);
						if (len < 0) {
							break;
						}
						bos.write(data, 0, len);
					}

					bos.close();
					fos.close();
					inStream.close();
					if (isInterrupted()) {
						Elog.e(CATEGORIA, getActivity()
								.getApplicationContext().getPackageName()
								+ " Arquivo corrompido no Download");
						out.delete();
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					Elog.d(CATEGORIA, " downloadDB ERRO " + e.getMessage());
					tracker.send(MapBuilder
					.createEvent(CATEGORIA,
							"downloadDB",
							e.getMessage(),
							null
							)
					.build()
					);
				} catch (IOException e) {
					e.printStackTrace();
					// out is only non-null once the target path was chosen, so a failure before
					// that point has no partial file to remove.
					if (out != null) {
						out.delete();
					}
					Elog.d(CATEGORIA, " downloadDB ERRO1 " + e.getMessage());
					tracker.send(MapBuilder
							.createEvent(CATEGORIA,
									"downloadDB",
									"1 " + e.getMessage(),
									null
									)
							.build()
							);
				} finally {
					dblivre = true;
					Message msg = new Message();
					msg.what = Familia.BANCO_DADOS;
					msg.arg1 = Arg1.BACKGROUND;
					msg.arg2 = 5;
					handler.sendMessageDelayed(msg, 1000);
					// Tells other listeners to refresh their line lists now that a database
					// attempt has finished.
					localBroadcastManager.sendBroadcast(new Intent("Linhas")
							.putExtra("AtualizaLista", true));
				}
			};
		}.start();
		Elog.d(CATEGORIA, getActivity().getApplicationContext().getPackageName()
				+ " downloadDB Fim");
	}

	public void verificaDB() {
		Elog.d(CATEGORIA, " verificaDB .");
		// Missing file: make sure the folder exists. With no active network, post code 7 (retry
		// dialog); otherwise show the progress dialog (code 9) and start the download.
		if (!Criar.getFile("/mnt/sdcard/.Tech-on/horarios.db")) {

			Criar.criarPasta("/mnt/sdcard/.Tech-on/"); 
			Elog.d(CATEGORIA, "Arquivo não exite, Fazer download");
			ConnectivityManager connMngr = (ConnectivityManager) getActivity()
					.getApplicationContext().getSystemService(
							Context.CONNECTIVITY_SERVICE);
			NetworkInfo ntInfo = connMngr.getActiveNetworkInfo();
			if (ntInfo == null) {
				msg = new Message();
				msg.what = Familia.BANCO_DADOS;
				msg.arg1 = Arg1.BACKGROUND;
				msg.arg2 = 7;
				handler.sendMessageDelayed(msg, 50);
			} else {
				dialogAberto = true;
				msg = new Message();
				msg.what = Familia.BANCO_DADOS;
				msg.arg1 = Arg1.BACKGROUND;
				msg.arg2 = 9;
				handler.sendMessageDelayed(msg, 50);

				Elog.d(CATEGORIA, "Possui conexão com internet");
				downloadDB();
			}
		} else {

			try {

				bancoBuz = new BancoBuz(getActivity().getApplicationContext(), tracker);
				bancoBuz.getReadableDatabase();
			} catch (Exception e) {
				Elog.e(CATEGORIA, "atualiza ERRO " + e.getMessage());
				tracker.send(MapBuilder
						.createEvent(CATEGORIA,
								"atualiza",
								e.getMessage(),
								null
								)
						.build()
						);
			}
			// An existing file must report version 2. Any other version is deleted on a background
			// thread and code 7 offers a new download. Version 2 marks the database usable and
			// loads favourites (code 5). An exception here, including a null bancoBuz after a
			// failed open, is treated as a corrupt file (code 8).
			try {
				int versao = bancoBuz.getVersao();
				Elog.d(CATEGORIA, "versao BD " + versao);
				if (versao != 2) {
					new Thread() {
						public void run() {
							super.run();
							boolean deleta;
							if (Criar.getFile("/mnt/sdcard/.Tech-on/horarios.db")) {
								deleta = false;
								while (!deleta) {
									deleta = Criar
											.delArquivo("/mnt/sdcard/.Tech-on/horarios.db");
								}
							}
						};
					}.start();

					msg = new Message();
					msg.what = Familia.BANCO_DADOS;
					msg.arg1 = Arg1.BACKGROUND;
					msg.arg2 = 7;
					handler.sendMessageDelayed(msg, 50);
				} else {
					dblivre = true;
					msg = new Message();
					msg.what = Familia.BANCO_DADOS;
					msg.arg1 = Arg1.BACKGROUND;
					msg.arg2 = 5;
					handler.sendMessageDelayed(msg, 50);
				}
			} catch (Exception e) {
				msg = new Message();
				msg.what = Familia.BANCO_DADOS;
				msg.arg1 = Arg1.BACKGROUND;
				msg.arg2 = 8;
				handler.sendMessageDelayed(msg, 50);
			}
		}
		Elog.d(CATEGORIA, " verificaDB Fim");
	}

}
