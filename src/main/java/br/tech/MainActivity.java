/*
 * Main screen of a bus timetable app. The user picks a line in a spinner, sees that line's
 * schedule, and toggles a favourite flag stored through BancoBuz. At startup it checks for the
 * schedule database file on external storage; if the file is missing, it downloads it on a
 * background thread behind a progress dialog. All work is coordinated through the one Handler
 * built in atualiza(). Both the existing-file path and the download's finally block post a
 * BANCO_DADOS/BACKGROUND message with arg2 5, which opens the database and asks for favourite
 * lines; other arg2 codes fill the spinner list and attach its adapter.
 */
package br.tech;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.tech.bustime.R;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import emb.File.Criar;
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

public class MainActivity extends ActionBarActivity {
	/*Layout*/
	private Spinner spLinhas;
	private TextView tvHorarios;
	private Button btFavorito;
	/**
	 * Backing list of adLinhas. Handler messages fill it, and the spinner only shows it once case
	 * 2 attaches the adapter.
	 */
	private ArrayList<String> linhas;
	private ArrayAdapter<String> adLinhas;
	private ProgressDialog dialog;
	/*----------------------*/

	/*Outras Classes*/
	private BancoBuz bancoBuz;
	private Criar criar;
	/*--------------*/
	private long lastBackPressed;
	/**
	 * dblivre gates the favourite button. It becomes true when the database file already exists,
	 * when the download attempt ends (success or failure), or on message arg2 0. favorito mirrors
	 * the flag of the currently selected line.
	 */
	private boolean dblivre=false, favorito;
	/**
	 * Set only when verificaDB shows the download progress dialog, so handler case 5 dismisses a
	 * dialog only when one exists.
	 */
	private boolean dialogAberto=false;
	//Utilizar
	private int selecionou=0;
	//
	private static final int Download_buffer	= 4096;
	private String linkDB="http://downloads.example/wp-content/plugins/downloads-manager/upload/horarios.db";
	private String CATEGORIA="TimeBus";
		
	/*Handler*/
	public Bundle bundle;
	/**
	 * Created in atualiza(). Handler() binds to the looper of the thread that builds it, so
	 * messages posted from the download thread are handled on the UI thread.
	 */
	public Handler handler;
	/**
	 * Used only by verificaDB to post the open-database message.
	 */
	private Message msg;
	
	/*Google Analytics*/
	public EasyTracker tracker;

	/* OnCreate */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(CATEGORIA, getApplicationContext().getPackageName()+" onCreate .");
		setContentView(R.layout.activity_main);
		// atualiza() must run before verificaDB(), which posts to handler at once. initView() must
		// also run first, because the handler cases use linhas, adLinhas and spLinhas.
		atualiza();
		initView();
		criar=new Criar();
		verificaDB();
		click();
		Log.d(CATEGORIA, getApplicationContext().getPackageName()+" onCreate Fim");
	}
	/* OnStart para GaAnalytics */
	@Override
	public void onStart(){
		super.onStart();
		Log.d(CATEGORIA, getApplicationContext().getPackageName()+" onStart .");
		EasyTracker.getInstance(this).activityStart(this);	
		// tracker is first assigned here, after onCreate. The error branches in the handler and in
		// the download thread read it.
		tracker = EasyTracker.getInstance(this);
		Log.d(CATEGORIA, getApplicationContext().getPackageName()+" onStart Fim");
	}
	/* OnStop para GaAnalytics */
	@Override
	public void onStop(){
		super.onStop();
		Log.d(CATEGORIA, getApplicationContext().getPackageName()+" onStop .");
		EasyTracker.getInstance(this).activityStop(this);
		Log.d(CATEGORIA, getApplicationContext().getPackageName()+" onStop Fim");
	}
	/* OnDestroy */
	@Override
	public void onDestroy(){
		super.onDestroy();
		Log.d(CATEGORIA, getApplicationContext().getPackageName()+" onDestroy");
	}
	/* Botao de voltar do aparelho */
	@Override
    public void onBackPressed(){
		Log.d(CATEGORIA, getApplicationContext().getPackageName()+" onBackPressed .");
		// lastBackPressed starts at 0, so the first press always shows the toast and records the
		// time. A second press less than 4000 ms later finishes the activity; a later press starts
		// the cycle again.
		if((lastBackPressed < (System.currentTimeMillis() - 4000))){
			Toast.makeText(this, "Para sair pressione novamente", Toast.LENGTH_LONG).show();
			lastBackPressed = System.currentTimeMillis();
		}else{			
			finish();
		}
		Log.d(CATEGORIA, getApplicationContext().getPackageName()+"onBackPressed Fim");
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d(CATEGORIA, getApplicationContext().getPackageName()+" onCreateOptionsMenu");
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(CATEGORIA, getApplicationContext().getPackageName()+" onOptionsItemSelected");
		int id = item.getItemId();
		// Both cases still fall through to super.onOptionsItemSelected; the home case only logs.
		switch (id) {
			case R.id.sobre:
				startActivity(new Intent(this,Sobre.class));
				break;
			case android.R.id.home:
				Log.d(CATEGORIA, getApplicationContext().getPackageName()+" button Home Pressed");
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	public void initView(){
		Log.d(CATEGORIA, getApplicationContext().getPackageName()+" initView .");
		spLinhas=(Spinner) findViewById(R.id.spinnerLinhas);
		tvHorarios=(TextView) findViewById(R.id.horarios);
		btFavorito=(Button) findViewById(R.id.button);
		linhas=new ArrayList<String>();
		// The adapter wraps the same list object, so later changes to linhas are what the spinner
		// displays.
		adLinhas=new ArrayAdapter<String>(this,R.layout.spinner_layout_item,linhas);
		Log.d(CATEGORIA, getApplicationContext().getPackageName()+" initView Fim");
	}
	
	public void click(){	
		Log.d(CATEGORIA, getApplicationContext().getPackageName()+" click .");
		spLinhas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id){
				tvHorarios.setText("");
				// Looks up the schedule by the spinner's display text. The returned bundle carries
				// "Horarios" text and an int "Favorito".
				Bundle bundle = bancoBuz.getLinha(spLinhas.getSelectedItem().toString());
				tvHorarios.append("\n"+bundle.getString("Horarios"));
				tvHorarios.append("\n\n*Apenas horários comumente utilizados");
				int i = bundle.getInt("Favorito");
				// Only the value 1 counts as favourite; any other value, including an absent key
				// read as 0, shows the off star.
				if(i==1){
					btFavorito.setBackgroundResource(R.drawable.button_favorito_on);
					favorito=true;
				}else{
					favorito=false;
					btFavorito.setBackgroundResource(R.drawable.button_favorito_off);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});

		btFavorito.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Ignored until the database is ready and a line is selected. Each click flips
				// favorito, stores 1 or 0 for the selected line, and swaps the star drawable.
				if(dblivre && spLinhas.getSelectedItem()!=null){
					if(favorito){
						favorito=false;
						bancoBuz.putFavorito(spLinhas.getSelectedItem().toString(), 0);
						btFavorito.setBackgroundResource(R.drawable.button_favorito_off);
					}else{
						favorito=true;
						bancoBuz.putFavorito(spLinhas.getSelectedItem().toString(), 1);
						btFavorito.setBackgroundResource(R.drawable.button_favorito_on);
					}
				}
			}
		});
		Log.d(CATEGORIA, getApplicationContext().getPackageName()+" click Fim");
	}
	
	public void atualiza(){
		Log.d(CATEGORIA, getApplicationContext().getPackageName()+" atualiza .");
		// Dispatches on what, then arg1, then arg2. Only BANCO_DADOS with BACKGROUND is acted on,
		// and any other code is ignored.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				bundle=msg.getData();
				switch (msg.what) {
					case Familia.BANCO_DADOS:
						switch (msg.arg1) {
							case Arg1.BACKGROUND:
								switch (msg.arg2) {
									case 0:
										dblivre=true;
										break;
									// Cases 1 and 3 both append the bundle's "Linha" string to the
									// spinner list.
									case 1:
										linhas.add(bundle.getString("Linha"));
										break;
									case 2:
										Log.d("Linhas","Atualiza Adapter");
										spLinhas.setAdapter(adLinhas);
										break;
									case 3:
										linhas.add(bundle.getString("Linha"));
										break;
									// Clears the list and asks bancoBuz for all lines, passing
									// this same handler. The alert below depends on selecionou,
									// which stays 0 in the code shown.
									case 4:
										linhas.clear();
										bancoBuz.getLinhas(handler);
										if(selecionou!=0){
											AlertDialog.Builder AlertaConnect= new AlertDialog.Builder(MainActivity.this);
											AlertaConnect.setTitle("Favoritos");
											AlertaConnect.setCancelable(false);
											AlertaConnect.setMessage("Você não possui linhas favoritas! \nSelecione a linha e clique na estrela para marcar como favorita.");
											AlertaConnect.setPositiveButton("Sim",new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialogInterface, int i){
												}
											});
											AlertaConnect.show();
										}
										break;
									// The two try blocks are separate, so a failure while
									// constructing or opening the database is logged and reported,
									// and getFavoritos is still attempted.
									case 5:
										/* Cria classe com o banco de dados */
										try {
											bancoBuz=new BancoBuz(getApplicationContext(),tracker);
											bancoBuz.getReadableDatabase();
										}catch (Exception e){
											Log.e(CATEGORIA,"atualiza ERRO "+e.getMessage());
											tracker.send(MapBuilder.createEvent(getApplicationContext().getPackageName(),
													"atualiza", e.getMessage(), null)
													.build());
										}
										/* Procura as linhas favoritas*/
										try {
											bancoBuz.getFavoritos(handler);
										}catch (Exception e){
											Log.e(CATEGORIA,"atualiza ERRO1 "+e.getMessage());
											tracker.send(MapBuilder.createEvent(getApplicationContext().getPackageName(),
													"atualiza", "1 "+e.getMessage(), null)
													.build());
										}
										if(dialogAberto){dialog.dismiss();}
										break;
									default:
										break;
								}
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}
			}
		};
		Log.d(CATEGORIA, getApplicationContext().getPackageName()+" atualiza Fim");
	}

	public void downloadDB(){
		Log.d(CATEGORIA, getApplicationContext().getPackageName()+" downloadDB .");
		// The network read and file write run off the UI thread; the result reaches the activity
		// only through the handler message in finally.
		Thread thread = new Thread(){
			@Override
			public void run(){
				super.run();
				File outfile=null;
				try{
					URL url=new URL(linkDB);
					URLConnection urlConnection;
					urlConnection=url.openConnection();
					urlConnection.setUseCaches(false);

					String path = url.toString();
					// For a URL whose path ends in "/x/horarios.db", lastIndexOf('/') points at
					// the last slash and the substring gives "horarios.db".
					int filenameIndex = path.lastIndexOf('/'); // Last slash before the file name
					String filename = "horarios.db";
					if (filenameIndex >= 0)
					{
						filename = url.toString().substring(filenameIndex + 1);  // And we have our filename.
					}

					// A URL ending in '/' yields an empty substring, which falls back to the
					// default name.
					if ((filename == null) || (filename.equals("")))
					{
						filename = "horarios.db";
					}


					BufferedInputStream bufferedInputStream = new BufferedInputStream(urlConnection.getInputStream());
					// Writes into the folder that verificaDB creates through criar.criarPasta
					// before starting the download.
					outfile=new File("/mnt/sdcard/.Tech-on/"+filename);

					FileOutputStream fileOutputStream = new FileOutputStream(outfile);
					BufferedOutputStream bufferedOutputStream=new BufferedOutputStream(fileOutputStream,Download_buffer);

					byte[] data=new byte[Download_buffer];

					// Each pass copies up to 4096 bytes; read returns a negative count at end of
					// stream. An interrupt stops the loop between chunks.
					while(!this.isInterrupted()){
						int LenRead=bufferedInputStream.read(data,0,data.length);
						if (LenRead<0){
							break;
						}
						bufferedOutputStream.write(data,0,LenRead);

					}
					bufferedOutputStream.close();
					fileOutputStream.close();
					bufferedInputStream.close();
					// After an interrupt the partially written file is removed.
					if (this.isInterrupted()){
						outfile.delete();
					}
				}catch (MalformedURLException e){
					e.printStackTrace();
					Log.d(CATEGORIA,getApplicationContext().getPackageName()+" downloadDB ERRO "+e.getMessage());
					tracker.send(MapBuilder.createEvent(getApplicationContext().getPackageName(),
							"downloadDB", e.getMessage(), null)
							.build());
				}catch (IOException e){
					e.printStackTrace();
					// outfile is set only once the target has been chosen, so an IOException
					// before that point has no file to delete.
					if(outfile!=null){
						outfile.delete();
					}
					Log.d(CATEGORIA,getApplicationContext().getPackageName()+" downloadDB ERRO1 "+e.getMessage());
					tracker.send(MapBuilder.createEvent(getApplicationContext().getPackageName(),
							"downloadDB", "1 "+e.getMessage(), null)
							.build());
				}finally{
					// finally always runs, so after success or any failure dblivre is set and arg2
					// 5 is posted with a 1000 ms delay to open the database.
					dblivre=true;
					Message msg = new Message();
					msg.what=Familia.BANCO_DADOS;
					msg.arg1=Arg1.BACKGROUND;
					msg.arg2=5;
					handler.sendMessageDelayed(msg, 1000L);
				}
			}
		};
		thread.start();
		Log.d(CATEGORIA, getApplicationContext().getPackageName()+" downloadDB Fim");
	}
	
	public void verificaDB(){
		Log.d(CATEGORIA, getApplicationContext().getPackageName()+" verificaDB .");
		// When criar.getFile reports the file present, the open-database message is posted after
		// 50 ms and no dialog is shown.
		if(criar.getFile("/mnt/sdcard/.Tech-on/horarios.db")){
			dblivre=true;
			msg = new Message();
			msg.what=Familia.BANCO_DADOS;
			msg.arg1=Arg1.BACKGROUND;
			msg.arg2=5;
			handler.sendMessageDelayed(msg, 50L);
		}else{
			criar.criarPasta("/mnt/sdcard/.Tech-on/");
			Log.d("Linhas", "Arquivo não exite, Fazer download");
			dialogAberto=true;
			dialog = ProgressDialog.show(this, "", "Fazendo Download do Banco de Dados");
			dialog.setIndeterminate(true);
			dialog.setCanceledOnTouchOutside(true);
			// Not cancellable with back. It closes either through handler case 5 or through the
			// no-connection alert's button.
			dialog.setCancelable(false);
			ConnectivityManager connMngr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ntInfo = connMngr.getActiveNetworkInfo();
			// With no active network, only the alert is shown. No download starts and no arg2 5
			// message is posted in this run.
			if(ntInfo==null){
				AlertDialog.Builder AlertaConnect= new AlertDialog.Builder(MainActivity.this);
				AlertaConnect.setTitle("Conexão");
				AlertaConnect.setCancelable(false);
				AlertaConnect.setMessage("É necessário uma conexão com a Internet para download do banco de dados.\nVerifique sua conexão e tente novamente.");
				AlertaConnect.setPositiveButton("Sim",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						dialog.dismiss();
					}
				});
				AlertaConnect.show();			
			}else{
				Log.d("Linhas","Possui conexão com internet");
				downloadDB();
			}		
		}	
		Log.d(CATEGORIA, getApplicationContext().getPackageName()+" verificaDB Fim");
	}
}
