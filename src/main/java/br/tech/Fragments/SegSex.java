/*
 * Shows the weekday timetable of one bus line. The layout, receiver and handler follow the
 * Saturday fragment, but the query is getSem. onCreateView opens BancoBuz, registers
 * SegSex_Receiver for "HORARIOS", creates the handler and then sends "Favoritos". Each broadcast
 * names a line under "Linha", which is stored and queried. The result is posted to the handler 50
 * ms later, and the handler puts it in tv_hor and hides the progress bar.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.tech.BancoBuz;
import br.tech.bustime.R;

import com.google.analytics.tracking.android.EasyTracker;

import emb.Logs.Elog;
import emb.Profile.Arg1;
import emb.Profile.Familia;

public class SegSex extends Fragment{
	/*
	 * Declaracoes, Variaveis, Instancias
	 */
	private View sview;
	private EasyTracker tracker;
	private String CATEGORIA = "SegSex";
	private TextView tv_hor, tv_notificacao;
	/**
	 * Line name from the latest HORARIOS broadcast, reused by onResume.
	 */
	private String item;
	private boolean recebeu = false;
	private LocalBroadcastManager localBroadcastManager;
	private BancoBuz bancoBuz;
	/**
	 * Created by atualiza; the receiver and onResume both post to it, so atualiza must run before
	 * either can fire.
	 */
	private Handler handler;
	/**
	 * Shared between the receiver, onResume and the handler, and replaced on every query.
	 */
	private Message msg;
	private Bundle bundleMsg;
	private ProgressBar pb_aguarde;
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A hidden tab hears no line chosen meanwhile, so the line it had is forgotten here.
		recebeu = false;
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(SegSex_Receiver);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//Add Layout que esta sendo utilizado nesse fragmento
		sview = inflater.inflate(R.layout.t_hor_seg_sex, container, false);
		//Configuracao do objeto tracker
		tracker = EasyTracker.getInstance(getActivity());
		// "&cd" is the Analytics screen-name field.
		tracker.set("&cd",CATEGORIA); //Informa qual o nome dessa Tela
		// Cria Instância para os TextViews
		tv_hor = (TextView) sview.findViewById(R.id.tv_hor);
		pb_aguarde = (ProgressBar) sview.findViewById(R.id.pb_aguarde);
		pb_aguarde.setIndeterminate(true);
		pb_aguarde.setVisibility(View.VISIBLE);
		try {
			bancoBuz = new BancoBuz(getActivity().getApplicationContext(), tracker);
			// Errors are only logged. A null bancoBuz is rebuilt by the receiver, but a BancoBuz
			// that was built and then failed to open is kept as is.
			bancoBuz.getReadableDatabase();
		} catch (Exception e) {
			Elog.e(CATEGORIA, "atualiza ERRO " + e.getMessage());
		}
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(SegSex_Receiver,
				new IntentFilter("HORARIOS"));
		// The handler must exist before a broadcast is handled;
		// LocalBroadcastManager.sendBroadcast delivers later through the main looper, so
		// registering first is harmless.
		atualiza();
		localBroadcastManager = LocalBroadcastManager
				.getInstance(getActivity());
		// Sent only after the receiver is registered and the handler exists.
		localBroadcastManager.sendBroadcast(new Intent("Favoritos")
				.putExtra("EnvFavoritos", true));
		return sview;
	}
	
	public void onResume (){
		super.onResume();
		// recebeu becomes true only in the receiver, and false again when the view goes. While it is
		// false, no query runs.
		if(recebeu){
			// A view left running, then paused and resumed, reloads here; a recreated view waits
			// for a new broadcast.
			msg = new Message();
			msg.what = Familia.BANCO_DADOS;
			msg.arg1 = Arg1.BACKGROUND;
			msg.arg2 = 0;
			// This reloads through getSem with the last received item.
			msg.setData(bancoBuz.getSem(item));
			// The database read already happened in getSem; the 50 ms delay applies only to
			// displaying it.
			handler.sendMessageDelayed(msg, 50);
		}
	}
	
	public final BroadcastReceiver SegSex_Receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			item = bundle.getString("Linha");
			Elog.d(CATEGORIA, "SegSex Action " + intent.getAction());
			// Covers the case where construction in onCreateView failed; a second failure drops
			// this broadcast and leaves recebeu unchanged.
			if (bancoBuz == null) {
				try {
					bancoBuz = new BancoBuz(getActivity().getApplicationContext(), tracker);
				} catch (Exception e) {
					Elog.e(CATEGORIA, "atualiza ERRO " + e.getMessage());
					return;
				}
			}
			// The flag is set before the query, so a later onResume repeats it even if this
			// display fails.
			if (intent.getAction().equals("HORARIOS")) { // recebe comando
				recebeu = true;
				msg = new Message();
				msg.what = Familia.BANCO_DADOS;
				msg.arg1 = Arg1.BACKGROUND;
				msg.arg2 = 0;
				msg.setData(bancoBuz.getSem(item));
				handler.sendMessageDelayed(msg, 50);
			}
		}
	};
	
	public void atualiza() {
		// A Handler built with no Looper uses the current thread's, here the main thread, which
		// lets handleMessage update tv_hor.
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
									// Both an empty string and a single space count as no data,
									// leaving the spinner running. Example: "05:30 06:15" passes
									// and is shown with a line break before and after.
									if (!bundleMsg.get("Horarios").equals("")) {
										if (!bundleMsg.get("Horarios").equals(
												" ")) {
											tv_hor.setText("\n"
													+ bundleMsg
															.getString("Horarios")
													+ "\n");
											pb_aguarde.setVisibility(View.INVISIBLE);
										}
									}
								}
							} catch (Exception e) {
								// Exceptions from the bundle or the view are logged, and the
								// screen keeps what it had.
								Elog.i(CATEGORIA, "Erro 0:" + e.getMessage());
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
