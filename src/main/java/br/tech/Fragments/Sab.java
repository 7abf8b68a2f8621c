/*
 * Shows the Saturday timetable of one bus line. onCreateView opens BancoBuz, registers
 * Sab_Receiver for local "HORARIOS" broadcasts, builds the handler through atualiza and then sends
 * a "Favoritos" broadcast. Each HORARIOS broadcast names a line under "Linha". The receiver stores
 * that line, queries getSab and posts the result to the handler 50 ms later. The handler writes
 * the result into tv_hor and hides the spinner.
 */
package br.tech.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.tech.BancoBuz;
import br.tech.bustime.R;

import com.google.analytics.tracking.android.EasyTracker;

import emb.Profile.Arg1;
import emb.Profile.Familia;

public class Sab extends Fragment {
private View sview;
private EasyTracker tracker;
private String CATEGORIA = "Sabado";
private TextView tv_hor, tv_notificacao;
/**
 * Last line name taken from a HORARIOS broadcast; onResume queries it again.
 */
private String item;
/**
 * Set by the receiver and cleared in onDestroyView; onResume reloads only while it is true.
 */
private boolean recebeu = false;
private LocalBroadcastManager localBroadcastManager;
private BancoBuz bancoBuz;
private Handler handler;
/**
 * msg and bundleMsg are shared fields, overwritten by each query and by each handled message.
 */
private Message msg;
private Bundle bundleMsg;
private ProgressBar pb_aguarde;

@Override
public void onDestroyView() {
	super.onDestroyView();
	// A hidden tab hears no line chosen meanwhile, so the line it had is forgotten here.
	recebeu = false;
	LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(Sab_Receiver);
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
	// SegSex inflates this same layout; the two fragments differ in which query fills it.
	sview = inflater.inflate(R.layout.t_hor_seg_sex, container, false);
	// Estabelece meio de contato de logs
	tracker = EasyTracker.getInstance(getActivity());
	// "&cd" is the Analytics screen-name field, so this tracker's hits carry the Sabado label.
	tracker.set("&cd", CATEGORIA);
	// Cria Instância para os TextViews
	tv_hor = (TextView) sview.findViewById(R.id.tv_hor);
	pb_aguarde = (ProgressBar) sview.findViewById(R.id.pb_aguarde);
	pb_aguarde.setIndeterminate(true);
	pb_aguarde.setVisibility(View.VISIBLE);
	// instancia banco de dados
	try {
		bancoBuz = new BancoBuz(getActivity().getApplicationContext(),
				tracker);
		// A failure is only logged; if construction failed, bancoBuz stays null and the receiver
		// tries to build it again.
		bancoBuz.getReadableDatabase();
	} catch (Exception e) {
		Log.e(CATEGORIA, "atualiza ERRO " + e.getMessage());
	}
	// Receiver
	LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(Sab_Receiver,
			new IntentFilter("HORARIOS"));
	// atualiza creates handler, which the receiver and onResume post to;
	// LocalBroadcastManager.sendBroadcast delivers through the main looper, so the handler exists
	// before any broadcast reaches the receiver.
	atualiza();
	localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
	// Sent last, once the receiver and the handler are both in place.
	localBroadcastManager.sendBroadcast(new Intent("Favoritos")
			.putExtra("EnvFavoritos", true));
	return sview;
}

@Override
public void onResume() {
	super.onResume();
	// The query runs again only after a broadcast has set item since the view was made. Otherwise
	// the progress bar stays visible.
	if (recebeu) {
		msg = new Message();
		msg.what = Familia.BANCO_DADOS;
		msg.arg1 = Arg1.BACKGROUND;
		msg.arg2 = 0;
		// getSab runs here on the calling thread; only the screen update is deferred by 50 ms
		// through the handler.
		msg.setData(bancoBuz.getSab(item));
		handler.sendMessageDelayed(msg, 50);
	}
}

public final BroadcastReceiver Sab_Receiver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		item = bundle.getString("Linha");
		Log.d(CATEGORIA, "Sab Action " + intent.getAction());
		// If building BancoBuz fails here too, the broadcast is dropped before recebeu is set, so
		// onResume will not query either.
		if (bancoBuz == null) {
			try {
				bancoBuz = new BancoBuz(getActivity().getApplicationContext(), tracker);
			} catch (Exception e) {
				Log.e(CATEGORIA, "atualiza ERRO " + e.getMessage());
				return;
			}
		}
		if (intent.getAction().equals("HORARIOS")) { // recebe comando
			recebeu = true;
			// what, arg1 and arg2 select the one branch the handler acts on; any other combination
			// is ignored.
			msg = new Message();
			msg.what = Familia.BANCO_DADOS;
			msg.arg1 = Arg1.BACKGROUND;
			msg.arg2 = 0;
			msg.setData(bancoBuz.getSab(item));
			handler.sendMessageDelayed(msg, 50);
		}
	}
};

public void atualiza() {
	// The no-argument Handler binds to the looper of the thread running atualiza, the main thread
	// via onCreateView, so handleMessage may touch the views.
	handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			bundleMsg = msg.getData();
			switch (msg.what) {
			case Familia.BANCO_DADOS:
				switch (msg.arg1) {
				case Arg1.BACKGROUND:
					switch (msg.arg2) {
					case 0:
						try {
							if (!bundleMsg.getString("Horarios").equals(null)) {
								// An empty "Horarios" leaves tv_hor unchanged and the spinner
								// visible. Example: "06:10 07:40" is shown between a leading and a
								// trailing line break.
								if (!bundleMsg.get("Horarios").equals("")) {
									tv_hor.setText("\n"
											+ bundleMsg
													.getString("Horarios")
											+ "\n");
									pb_aguarde
											.setVisibility(View.INVISIBLE);
								}
							}
						} catch (Exception e) {
							// Any exception while reading the bundle or setting the text is only
							// logged, and the view keeps its previous state.
							Log.i(CATEGORIA, "Erro 0:" + e.getMessage());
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
}
