/*
 * Shows a list of lines read from a local database file, each with a star icon that toggles its
 * favourite flag. On view creation it builds the main Handler, binds the list, then checks for the
 * database file on external storage: if it is missing it downloads it on a background thread, and
 * either way a BANCO_DADOS/BACKGROUND message with arg2 4 is posted to reload the list. Nearly all
 * work goes through the main handler's nested switch on what, arg1 and arg2, including row
 * delivery, adapter binding and favourite toggles. Local broadcasts "Linhas" and "HTTP" trigger
 * reloads and parse server replies.
 */
package br.tech.Fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import br.tech.BancoBuz;
import br.tech.bustime.R;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import emb.Adapter.AdapterMenu;
import emb.Adapter.AdapterWithImage;
import emb.File.Criar;
import emb.List.ItemListView;
import emb.List.User;
import emb.Logs.Elog;
import emb.Modules.Http.Http;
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

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Linhas2 extends Fragment {

	private View view;
	private ListView lv_linhas;
	private ArrayList<User> lista1;
	private ArrayList<ItemListView> lista;
	private Handler handler;
	private Handler w_handler;
	private AdapterMenu adapter;
	private boolean dblivre;
	private Criar criar;
	private Message msg;
	private Bundle bundle;
	/**
	 * First visible list position, recorded when scrolling stops and restored by ajustFocusList
	 * after the adapter is rebound.
	 */
	private int firstItm;
	private boolean favorito;
	private int scrol;
	/**
	 * When true, each favourite row delivered with arg2 1 also schedules a server query with arg2
	 * 6.
	 */
	private boolean internet = false;
	/**
	 * Counter that staggers those server queries 3 seconds apart and offsets the index sent with
	 * each.
	 */
	int time = 0;
	EasyTracker tracker;
	public String CATEGORIA = "Linhas2";
	/**
	 * Set once the progress dialog is shown, so the reload cases 4 and 5 know to dismiss it.
	 */
	private boolean dialogAberto = false;
	private int selecionou = 0;
	private ProgressDialog dialog;
	public String linkDB = "http://downloads.example/wp-content/plugins/downloads-manager/upload/horarios.db";
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * 4096 bytes, used both as the output stream buffer size and as the read chunk size in
	 * downloadDB.
	 */
	private static final int Download_buffer = 2048 * 2;
	private AdapterWithImage adapter1;
	private BancoBuz bancoBuz;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Elog.d(CATEGORIA,
				getActivity().getApplicationContext().getPackageName()
						+ " onCreate .");
		view = inflater.inflate(R.layout.t_linhas2, container, false);
		tracker = EasyTracker.getInstance(getActivity());
		tracker.set("&cd", CATEGORIA);
		// atualiza must run first: initView hands the handler to the adapter, and verificaDB posts
		// to it, so either would get a null handler if the order changed.
		atualiza();
		initView();
		// criar must exist before verificaDB, which uses it to test for the file and create the
		// folder.
		criar = new Criar();
		verificaDB();
		click();

		// ////////////// Receiver/////////////////
		localBroadcastManager = LocalBroadcastManager
				.getInstance(getActivity());

		// Registered on the application context's manager and unregistered in onDestroyView with
		// the same instance, so each view lifetime gets exactly one registration.
		LocalBroadcastManager.getInstance(
				getActivity().getApplicationContext()).registerReceiver(
				L_Receiver, new IntentFilter("Linhas"));

		LocalBroadcastManager.getInstance(
				getActivity().getApplicationContext()).registerReceiver(
				HttpReceiver, new IntentFilter("HTTP"));

		try {
			dblivre = true;
			msg = new Message();
			msg.what = Familia.BANCO_DADOS;
			msg.arg1 = Arg1.BACKGROUND;
			msg.arg2 = 4;
			// Schedules one more full reload 190000 ms (just over three minutes) after the view is
			// created, in addition to the one verificaDB posts.
			handler.sendMessageDelayed(msg, 190000);

		} catch (Exception e) {
			Elog.e(CATEGORIA, e.getMessage());
		}

		Elog.d(CATEGORIA,
				getActivity().getApplicationContext().getPackageName()
						+ " onCreate Fim");
		return view;
	}

	// //////////////////////////Receiver/////////////////////
	public final BroadcastReceiver L_Receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("Linhas")) {
				Log.d(CATEGORIA, "Action1 " + action);

				// An "AtualizaLista" extra set to true schedules a full reload (arg2 4) after 500
				// ms; the intent is expected to carry extras.
				if (intent.getExtras().getBoolean("AtualizaLista")) {
					msg = new Message();
					msg.what = Familia.BANCO_DADOS;
					msg.arg1 = Arg1.BACKGROUND;
					msg.arg2 = 4;
					handler.sendMessageDelayed(msg, 500);
				}
			}

		}
	};
	public final BroadcastReceiver HttpReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String retorno = intent.getExtras().getString("resultado");
			if (!retorno.equals("erro")) {

				try {
					retorno = retorno.substring(
							retorno.indexOf("*/*") + 3,
							retorno.indexOf("*//*"));

					String index = retorno.substring(0,
							retorno.indexOf("*/*"));
					retorno = retorno.substring(retorno.indexOf("*/*") + 3,
							retorno.length());
					String linha = retorno.substring(0,
							retorno.indexOf("*/*"));
					retorno = retorno.substring(retorno.indexOf("*/*") + 3,
							retorno.length());
					String semana = retorno.substring(0,
							retorno.indexOf("*/*"));
					retorno = retorno.substring(retorno.indexOf("*/*") + 3,
							retorno.length());
					String sabado = retorno.substring(0,
							retorno.indexOf("*/*"));
					retorno = retorno.substring(retorno.indexOf("*/*") + 3,
							retorno.length());
					String domingo = retorno.substring(0,
							retorno.indexOf("*/*"));
					retorno = retorno.substring(retorno.indexOf("*/*") + 3,
							retorno.length());
					String notificacao = retorno.substring(0,
							retorno.indexOf("*/*"));

					msg = new Message();
					msg.what = Familia.WEB;
					msg.arg1 = Arg1.BACKGROUND;
					msg.arg2 = 0;
					// Writes into the shared bundle field, which holds the data of the last
					// message the main handler processed.
					bundle.putString("Index", index);
					bundle.putString("Linha", linha);
					bundle.putString("Semana", semana);
					bundle.putString("Sabado", sabado);
					bundle.putString("Domingo", domingo);
					bundle.putString("Notificacao", notificacao);
					msg.setData(bundle);
					w_handler.sendMessage(msg);

				} catch (Exception e) {
					Elog.e(CATEGORIA, e.getMessage());
				}

			}

		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Mirrors the registrations in onCreateView; without this a recreated view would register
		// again and both copies would receive each broadcast.
		LocalBroadcastManager.getInstance(
				getActivity().getApplicationContext()).unregisterReceiver(L_Receiver);
		LocalBroadcastManager.getInstance(
				getActivity().getApplicationContext()).unregisterReceiver(HttpReceiver);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Sends a screen view hit using the "&cd" screen name set in onCreateView.
		tracker.send(MapBuilder.createAppView().build());
	}

	public void initView() {
		Elog.d(CATEGORIA, getActivity().getApplicationContext()
				.getPackageName() + " initView .");
		lv_linhas = (ListView) view.findViewById(R.id.lv_linhas);
		lista1 = new ArrayList<User>();
		// The adapter receives the main handler; the COMPONENTES/IMAGE branch there reads Position
		// and Title from the messages it handles.
		adapter1 = new AdapterWithImage(getActivity(), R.layout.c_list_linhas,
				lista1, handler);
		adapter1.findBy(R.id.tv_text, R.id.tv_descricao, R.id.im_icone);
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(600);
		set.addAnimation(animation);

		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(400);
		set.addAnimation(animation);

		// Each row starts half an animation duration after the previous one, so with the 600 ms
		// fade the rows appear about 300 ms apart while sliding down from one own height above.
		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.5f);
		lv_linhas.setLayoutAnimation(controller);
		lv_linhas.setItemsCanFocus(true);
		Elog.d(CATEGORIA, getActivity().getPackageName()
				+ " initView Fim");
	}

	public void click() {
		Log.d(CATEGORIA, getActivity().getApplicationContext().getPackageName()
				+ " click .");
		// Item clicks are only logged.
		lv_linhas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d(CATEGORIA, "Item click " + position);

			}
		});

		lv_linhas.setOnScrollListener(new AbsListView.OnScrollListener() {
			Runnable runnable = new Runnable() {

				@Override
				public void run() {

				}
			};

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				scrol = scrollState;
				// Only the idle state records the first visible position, so the value kept is
				// where the user stopped scrolling.
				if (scrollState == SCROLL_STATE_IDLE) {
					firstItm = view.getFirstVisiblePosition();
					handler.postDelayed(runnable, 10);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		Log.d(CATEGORIA, getActivity().getApplicationContext().getPackageName()
				+ " click Fim");

	}

	public void atualiza() {
		Elog.d(CATEGORIA, getActivity().getApplicationContext()
				.getPackageName() + " atualiza .");
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The bundle field is replaced by every message, so other code reading it sees the
				// data of the most recent message.
				bundle = msg.getData();
				switch (msg.what) {
				case Familia.BANCO_DADOS:
					switch (msg.arg1) {

					case Arg1.BACKGROUND:
						switch (msg.arg2) {

						case 1:
							Elog.d(CATEGORIA,
									"Favorito "
											+ bundle.getInt("Favorito"));
							// A Favorito value of 1 gives the lit star; any other value gives the
							// unlit one.
							int im = bundle
									.getInt("Favorito") == 1 ? R.drawable.star1_on
									: R.drawable.star1_off;
							lista1.add(new User(bundle.getString("Linha"),
									"", im));
							if (internet) {
								try {
									Message msg1 = new Message();
									msg1.what = Familia.BANCO_DADOS;
									msg1.arg1 = Arg1.BACKGROUND;
									msg1.arg2 = 6;
									// Example: the first favourite row sends index "369" with no
									// delay, the second sends "370" after 3000 ms, the third "371"
									// after 6000 ms; time is never reset here.
									bundle.putString("index",
											String.valueOf(time + 369));
									msg1.setData(bundle);
									handler.sendMessageDelayed(msg1,
											time * 3000);
									time++;
								} catch (Exception e) {
									Elog.d(CATEGORIA, e.getMessage());
								}
							}

							break;

						case 0:
							dblivre = true;

							break;

						case 6:

							try {
								// The HTTP post runs on its own thread because network calls are
								// not allowed on the main thread this handler runs on.
								new Thread() {
									@Override
									public void run() {
										super.run();
										try {
											String urlPost = "http://api.example/BusTime/consultalinha.php";
											ArrayList<NameValuePair> parametros = new ArrayList<NameValuePair>();
											Elog.d(CATEGORIA,
													bundle.getString("index"));
											parametros
													.add(new BasicNameValuePair(
															"in",
															bundle.getString("index")));
											Http.executeHttpPost(
													getActivity()
															.getApplicationContext(),
													urlPost, parametros);

										} catch (Exception e) {
											Elog.e(CATEGORIA, e.getMessage());
										}
									}
								}.start();

							} catch (Exception e) {
							}
							break;

						case 2:
							Elog.d(CATEGORIA, "Atualiza Adapter");
							// Setting the adapter again redraws the list and replays the layout
							// animation; the saved scroll position is then restored.
							lv_linhas.setAdapter(adapter1);
							ajustFocusList();
							break;

						// Reloads only favourites. If the constructor throws, the second try still
						// runs and catches the failure of getFavoritos, including when bancoBuz
						// was never created.
						case 5:
							lista1.clear();

							try {
								bancoBuz = new BancoBuz(getActivity()
										.getApplicationContext(), tracker);
								bancoBuz.getReadableDatabase();
							} catch (Exception e) {

								Elog.e(CATEGORIA, "atualiza ERRO "
										+ e.getMessage());
								tracker.send(MapBuilder.createEvent(
										getActivity().getApplicationContext()
												.getPackageName(), "atualiza",
										e.getMessage(), null).build());
							}

							try {
								bancoBuz.getFavoritos(handler);
							} catch (Exception e) {
								Elog.e(CATEGORIA, "atualiza ERRO1 "
										+ e.getMessage());
								tracker.send(MapBuilder.createEvent(
										getActivity().getApplicationContext()
												.getPackageName(), "atualiza",
										"1 " + e.getMessage(), null).build());
							}

							if (dialogAberto) {
								dialog.dismiss();
							}
							break;
						case 3:

							// A row that arrives with arg2 3 is always shown with the unlit star.
							lista1.add(new User(bundle.getString("Linha"), "",
									R.drawable.star1_off));

							break;

						case 4:
							// Full reload: the list is cleared and any previous instance closed
							// before a new one is opened, so each reload keeps a single instance
							// open; getLinhas is skipped if creation never succeeded.
							lista1.clear();

							try {
								if (bancoBuz != null) {
									bancoBuz.close();
								}
								bancoBuz = new BancoBuz(getActivity()
										.getApplicationContext(), tracker);
								bancoBuz.getReadableDatabase();
							} catch (Exception e) {

								Elog.e(CATEGORIA, "atualiza ERRO "
										+ e.getMessage());
								tracker.send(MapBuilder.createEvent(
										getActivity().getApplicationContext()
												.getPackageName(), "atualiza",
										e.getMessage(), null).build());
							}

							if (bancoBuz != null) {
								bancoBuz.getLinhas(handler);
							}

							if (dialogAberto) {
								dialog.dismiss();
							}
							break;
						}
						break;
					}
					break;

				case Familia.COMPONENTES:
					switch (msg.arg1) {
					case Arg1.IMAGE:
						int i;
						// Toggles by comparing the icon at Position: unlit becomes lit and writes
						// 1 for Title, otherwise writes 0. This needs bancoBuz to have been
						// created by a reload case first. The "Favoritos" broadcast then asks its
						// listener to reload.
						if (adapter1.getIcon(bundle.getInt("Position")) == R.drawable.star1_off) {
							adapter1.setIcon(bundle.getInt("Position"),
									R.drawable.star1_on);
							i = bancoBuz.putFavorito(bundle.getString("Title"),
									1);
							Log.d(CATEGORIA, "Favorito put " + i);
						} else {
							adapter1.setIcon(bundle.getInt("Position"),
									R.drawable.star1_off);
							i = bancoBuz.putFavorito(bundle.getString("Title"),
									0);
							Elog.d(CATEGORIA, "Favorito put " + i);
						}
						Elog.d(CATEGORIA, "Title "
								+ bundle.getString("Title"));
						adapter1.notifyDataSetChanged();

						localBroadcastManager.sendBroadcast(new Intent(
								"Favoritos").putExtra("AtualizaLista", true));

						break;

					}
					break;

				default:
					break;
				}
			}
		};

		w_handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				msg.getData();

				switch (msg.what) {

				case Familia.WEB:
					switch (msg.arg1) {

					case Arg1.BACKGROUND:
						switch (msg.arg2) {

						default:
							return;
						}
					default:
						return;
					}

				default:
					break;
				}
			}
		};
		Elog.d(CATEGORIA, getActivity().getApplicationContext()
				.getPackageName() + " atualiza Fim");
	}

	/**
	 * setSelection scrolls to the saved position, then the child index is the absolute position
	 * minus the first visible one; for firstItm 12 with position 12 visible first, child 0 gets
	 * focus. The child is null when that row is not laid out yet.
	 */
	private void ajustFocusList() {
		lv_linhas.setSelection(firstItm);
		View v = lv_linhas.getChildAt(firstItm - lv_linhas.getFirstVisiblePosition());
		if (v != null)
			v.requestFocus();
	}

	public void downloadDB() {
		Elog.d(CATEGORIA, getActivity().getApplicationContext()
				.getPackageName() + " downloadDB .");
		new Thread() {
			@Override
			public void run() {
				super.run();
				File file = null;
				try {
					URL url = new URL(linkDB);
					URLConnection conexao = url.openConnection();

					conexao.setUseCaches(false);

					String fileName = "horarios.db";
					// The file name is the text after the last '/' of the URL; a URL ending in '/'
					// yields an empty name, which falls back to "horarios.db".
					int slashIndex = url.toString().lastIndexOf('/');
					if (slashIndex >= 0)
						fileName = url.toString().substring(slashIndex + 1);
					if (fileName.equals(""))
						fileName = "horarios.db";

					BufferedInputStream in_stream = new BufferedInputStream(
							conexao.getInputStream());
					file = new File("/mnt/sdcard/.Tech-on/" + fileName);

					FileOutputStream file_output = new FileOutputStream(file);
					BufferedOutputStream out_stream = new BufferedOutputStream(
							file_output, Download_buffer);

					byte[] data = new byte[Download_buffer];
					int bytesRead = 0;

					// Copies until read returns -1 at end of stream or the thread is interrupted;
					// an interrupted copy is treated as incomplete and the file is deleted below.
					while (!isInterrupted()) {
						bytesRead = in_stream.read(data, 0, data.length);

						if (bytesRead < 0) {
							break;
						}
						out_stream.write(data, 0, bytesRead);
					}

					out_stream.close();
					file_output.close();
					in_stream.close();
					if (this.isInterrupted()) {
						Elog.e(CATEGORIA,
								getActivity().getApplicationContext()
										.getPackageName()
										+ " Arquivo corrompido no Download");
						file.delete();
					}

				} catch (MalformedURLException e) {
					e.printStackTrace();
					Elog.e(CATEGORIA, getActivity()
							.getApplicationContext().getPackageName()
							+ " downloadDB ERRO " + e.getMessage());
					tracker.send(MapBuilder
							.createEvent(
									getActivity().getApplicationContext()
											.getPackageName(), "downloadDB",
									e.getMessage(), null).build());
				} catch (IOException e) {
					e.printStackTrace();
					// file is still null if the failure came before the File was created, so there
					// is nothing to delete then.
					if (file != null) {
						file.delete();
					}
					Elog.e(CATEGORIA, getActivity()
							.getApplicationContext().getPackageName()
							+ " downloadDB ERRO1 " + e.getMessage());
					tracker.send(MapBuilder
							.createEvent(
									getActivity().getApplicationContext()
											.getPackageName(), "downloadDB",
									"1 " + e.getMessage(), null).build());
				} finally {
					// Runs whether the download succeeded or failed, so the list is always
					// reloaded 1000 ms later; posting from this thread works because the handler
					// was created on the main thread.
					dblivre = true;
					Message msg = new Message();
					msg.what = Familia.BANCO_DADOS;
					msg.arg1 = Arg1.BACKGROUND;
					msg.arg2 = 4;
					handler.sendMessageDelayed(msg, 1000);
				}

			}
		}.start();
		Elog.d(CATEGORIA, getActivity().getApplicationContext()
				.getPackageName() + " downloadDB Fim");
	}

	public void verificaDB() {
		Elog.d(CATEGORIA, getActivity().getApplicationContext()
				.getPackageName() + " verificaDB .");
		ConnectivityManager connMngr = (ConnectivityManager) getActivity()
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		// ntInfo is null when no network is active, which decides below whether the download
		// starts.
		NetworkInfo ntInfo = connMngr.getActiveNetworkInfo();

		// With the file missing, the folder is created and a progress dialog shown. With no
		// network the dialog is dismissed at once and no reload is scheduled, so the list stays
		// empty; otherwise the download's finally block schedules the reload.
		if (!criar.getFile("/mnt/sdcard/.Tech-on/horarios.db")) {
			criar.criarPasta("/mnt/sdcard/.Tech-on/");

			Elog.d(CATEGORIA, "Arquivo não exite, Fazer download");

			dialogAberto = true;
			dialog = ProgressDialog.show(getActivity(), "",
					"Fazendo Download do Banco de Dados");
			dialog.setIndeterminate(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setCancelable(false);

			if (ntInfo == null) {
				dialog.dismiss();
			} else {
				Elog.d(CATEGORIA, "Possui conexão com internet");
				downloadDB();
			}

		} else {
			dblivre = true;

			// The file already exists, so a full reload is scheduled after 50 ms.
			msg = new Message();
			msg.what = Familia.BANCO_DADOS;
			msg.arg1 = Arg1.BACKGROUND;
			msg.arg2 = 4;
			handler.sendMessageDelayed(msg, 50);

		}
		Elog.d(CATEGORIA, getActivity().getApplicationContext()
				.getPackageName() + " verificaDB Fim");
	}

}
