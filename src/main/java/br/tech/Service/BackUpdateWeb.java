/*
 * Downloads line timetables from a web endpoint and writes them into the local BancoBuz database.
 * onCreate builds the handler, registers HttpReceiver for local "HTTP" broadcasts and calls
 * updateFavoritos to post the request. When a result arrives, each entry of its "products" array
 * becomes a message that the handler turns into an update or an insert. The service then stops
 * itself. Bound clients reach updateFavoritos through ServiceConexaoBinder.
 */
package br.tech.Service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import br.tech.BancoBuz;

import emb.Logs.Elog;
import emb.Modules.Http.Http;
import emb.Profile.Arg1;
import emb.Profile.Familia;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class BackUpdateWeb extends Service implements BackUpdateWeb_Interface {
private IBinder webConnection = new ServiceConexaoBinder();
private BancoBuz bancoBuz;
private Bundle bundle;
private Handler handler;
private Message msg;
/**
 * update is set to 1 here and not reassigned in this class, so the second update attempt always
 * runs when the first changes nothing.
 */
private int time = 0, order = 0, update = 1;
private List<String> linhas;
/*
 * Contantes
 */
private String CATEGORIA = "BACKUPDATEWEB";

@Override
public void onCreate() {
	super.onCreate();
	// The handler must exist before HttpReceiver can post to it.
	atualiza();
	// Registered before updateFavoritos sends the request, so any HTTP broadcast that follows it
	// finds the receiver in place.
	LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(HttpReceiver,
			new IntentFilter("HTTP"));
	Elog.d(CATEGORIA, "onCreate");
	try {
		linhas = new ArrayList<String>();
	} catch (Exception e) {
	}
	updateFavoritos();
}

@Override
public void onDestroy() {
	super.onDestroy();
	LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(HttpReceiver);
	Elog.d(CATEGORIA, "onDestroy");
}

public final BroadcastReceiver HttpReceiver = new BroadcastReceiver() {
	// Index of the last entry reached, logged with errors to show how far parsing got.
	int j = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		try{
		Log.d(CATEGORIA, "receiver");
		String retorno = intent.getExtras().getString("resultado");
		// A result of "erro" or an empty string skips parsing, but stopSelf still runs below.
		if (!retorno.equals("erro") && !retorno.equals("")) {
			try {
				JSONObject jObj = new JSONObject(retorno);
				// Each product needs index, linha, segsex, sab, dom, notificacao and cidade; a
				// missing key throws and stops the loop, but entries already scheduled are kept.
				JSONArray jsonArray = jObj.getJSONArray("products");
				for (int i = 0; i < jsonArray.length(); i++) {
					j = i;
					// Pegando o objeto JSON da posicao i
					JSONObject json_data = jsonArray.getJSONObject(i);
					Log.i("http", "index://" + json_data.getString("index")
							+ "// linha://" + json_data.getString("linha"));
					msg = new Message();
					bundle = new Bundle();
					msg.what = Familia.WEB;
					msg.arg1 = Arg1.BACKGROUND;
					msg.arg2 = 0;
					String index = json_data.getString("index");
					String linha = json_data.getString("linha");
					String semana = json_data.getString("segsex");
					String sabado = json_data.getString("sab");
					String domingo = json_data.getString("dom");
					String notif = json_data.getString("notificacao");
					String cidade = json_data.getString("cidade");
					bundle.putString("Index", index);
					bundle.putString("Linha", linha);
					bundle.putString("Semana", semana);
					bundle.putString("Sabado", sabado);
					bundle.putString("Domingo", domingo);
					bundle.putString("Notificacao", notif);
					bundle.putString("Cidade", cidade);
					msg.setData(bundle);
					// The writes are staggered by 200 ms per entry.
					handler.sendMessageDelayed(msg, i * 200);
				}

			} catch (Exception e1) {
				Log.e(CATEGORIA, "BC1:" + j + " / " + e1.getMessage());
			}

		}

		}
		catch(Exception e){
			Log.e(CATEGORIA, "BC2:" + j + " / " + e.getMessage());
		}
		// Runs after every HTTP broadcast, whether or not parsing succeeded.
		stopSelf();
	}
};

public void atualiza() {
	handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			bundle = msg.getData();
			switch (msg.what) {
			case Familia.WEB:
				switch (msg.arg1) {
				case Arg1.BACKGROUND:
					switch (msg.arg2) {
					case 0:
						try {
							// A fresh BancoBuz with a null tracker is built for each message.
							bancoBuz = new BancoBuz(getApplicationContext(), null);
							bancoBuz.getReadableDatabase();
							int re;
							String indice = bundle.getString("Index");
							re = bancoBuz.updateLinhas(indice,
									bundle.getString("Linha"),
									bundle.getString("Semana"),
									bundle.getString("Sabado"),
									bundle.getString("Domingo"),
									bundle.getString("Notificacao"),
									bundle.getString("Cidade"));
							Elog.d(CATEGORIA, bundle.getString("Linha") + re);
							// Up to three steps are tried in order: the seven-argument update,
							// then the eight-argument update (which passes Linha twice), and then
							// insertLinha if re is still 0.
							if (re == 0 && update == 1) {
								re = bancoBuz.updateLinhas(indice,
										bundle.getString("Linha"),
										bundle.getString("Semana"),
										bundle.getString("Sabado"),
										bundle.getString("Domingo"),
										bundle.getString("Notificacao"),
										bundle.getString("Linha"),
										bundle.getString("Cidade"));
							}
							// Only when both updates return 0 is the line inserted as new.
							if (re == 0)
								bancoBuz.insertLinha(indice,
										bundle.getString("Linha"),
										bundle.getString("Semana"),
										bundle.getString("Sabado"),
										bundle.getString("Domingo"),
										bundle.getString("Notificacao"),
										bundle.getString("Cidade"));
						} catch (Exception e) {
							// A failed write is logged, and that entry is skipped.
							Elog.e(CATEGORIA, "uBD" + e.getMessage());
						}
						break;
					}
					break;
				}
				break;
			}
		}
	};
}

@Override
public IBinder onBind(Intent intent) {
	return webConnection;
}

/**
 * Gives bound clients the running service as BackUpdateWeb_Interface.
 */
public class ServiceConexaoBinder extends Binder {
	public BackUpdateWeb_Interface getInterfaceBackUpdateWeb() {
		return BackUpdateWeb.this;
	}
}

@Override
public boolean updateFavoritos() {
	boolean re = false;

	// Without an active network the service stops and false is returned. With one, true is
	// returned even if the post then throws.
	ConnectivityManager connMngr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo ntInfo = connMngr.getActiveNetworkInfo();
	if (ntInfo != null) {
		re = true;
		try {
			String urlPost = "http://horarios.example/BusTime/consultalinha_vetor.php";
			ArrayList<NameValuePair> parametros = new ArrayList<NameValuePair>();
			// Sends the city name under key "cd" as the only POST parameter.
			parametros.add(new BasicNameValuePair("cd", "Pocos de Caldas"));
			Http.executeHttpPost(getApplicationContext(), urlPost,
					parametros);
		} catch (Exception e) {
			Elog.e(CATEGORIA, e.getMessage());
		}
	} else {
		stopSelf();
	}
	return re;
}
}
