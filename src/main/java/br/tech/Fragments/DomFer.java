/*
 * Shows the timetable text of a bus line in a fragment. The line name comes as the "Linha" extra
 * of a local "HORARIOS" broadcast and is looked up with BancoBuz.getFer. onCreateView opens the
 * database helper, builds the handler through atualiza, registers the receiver and then broadcasts
 * "Favoritos". The receiver and onResume both post a BANCO_DADOS/BACKGROUND/0 message carrying the
 * getFer bundle. The handler puts that text on screen. atualiza must run before any message is
 * posted, since the handler field is only created there.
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

public class DomFer extends Fragment  {

	private View sview;
	private ProgressBar pb_aguarde;
	private Bundle bundle1;
    private TextView tv_hor;
    private BancoBuz bancoBuz;
    private Handler handler;
    private Message msg;
    private String item;
    private EasyTracker tracker;
    private LocalBroadcastManager localBroadcastManager;
    private String CATEGORIA = "DomFer";
    
    private boolean recebeu = false;
    private TextView tv_notificacao;
    
    
    
    public final BroadcastReceiver DomFer_Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	Bundle b = intent.getExtras();
        	// item is read before the action is checked, so any delivered intent replaces it; only
        	// "HORARIOS" is registered here.
        	item = b.getString("Linha");
        	
        	Log.d(CATEGORIA, "DomFer Action " + intent.getAction());
        	
        		// Retries the helper when creation in onCreateView left it null; if it fails
        		// again, nothing is posted.
        		if (bancoBuz == null) {
        			try {
        				bancoBuz = new BancoBuz(getActivity().getApplicationContext(), tracker);
        			} catch (Exception e) {
        				Log.e(CATEGORIA, "atualiza ERRO " + e.getMessage());
        				return;
        			}
        		}
        		if (intent.getAction().equals("HORARIOS")) {
        			
        			// Remembers that item is set, so onResume can reload the same line's
        			// timetable while this view lasts.
        			recebeu = true;
        	    	msg  = new Message();
        	    	msg.what = Familia.BANCO_DADOS;
        	    	msg.arg1 = Arg1.BACKGROUND;
        	    	msg.arg2 = 0;
                    // getFer runs now on the receiving thread; only the display step waits for the
                    // handler.
                    msg.setData(bancoBuz.getFer(item));
                    handler.sendMessageDelayed(msg, 50);
                    	
        		}
        }
    };
    public DomFer() {
        }

    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	// A hidden tab hears no line chosen meanwhile, so the line it had is forgotten here.
    	recebeu = false;
    	// Matches the registration in onCreateView, so each view holds one registration.
    	LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(DomFer_Receiver);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
			
			sview = inflater.inflate(R.layout.t_hor_seg_sex, container, false);
			
			tracker = EasyTracker.getInstance(getActivity());
			// Tags this tracker's hits with CATEGORIA under the "&cd" key.
			tracker.set("&cd", CATEGORIA);
			
			tv_hor = (TextView) sview.findViewById(R.id.tv_hor);
			pb_aguarde = (ProgressBar) sview.findViewById(R.id.pb_aguarde);
			pb_aguarde.setIndeterminate(true);
			// The spinner stays visible until a non-empty timetable is shown.
			pb_aguarde.setVisibility(View.VISIBLE);
	    	
	    	//Apontando p o banco
		    try {
		    	bancoBuz = new BancoBuz(getActivity().getApplicationContext(), tracker);
		        // Forces the database open now; if the constructor throws, bancoBuz keeps its
		        // earlier value, and if that is null the receiver retries.
		        bancoBuz.getReadableDatabase();
		    }
		    catch(Exception e) {
		        Log.e(CATEGORIA , "atualiza ERRO " + e.getMessage());
		    }
		    
		    // The handler is built before the receiver is registered, so a broadcast never meets a
		    // null handler.
		    atualiza();
		    
		   
			//RECEPTOR DE BROADCAST
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(DomFer_Receiver, new IntentFilter("HORARIOS"));
            
          //GERENCIADOR DE BROADCAST
		    localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		    
			// Sent after registering, so any "HORARIOS" reply to it is already heard.
			localBroadcastManager.sendBroadcast(new Intent("Favoritos").putExtra("EnvFavoritos", true));
			

			return sview;
		}
    
    public void onResume(){
    	super.onResume();
    	
    	// Reloads only once a "Linha" has been received since the view was made, so getFer never
    	// gets an unset or earlier item.
    	if (recebeu){
	    	msg  = new Message();
	    	msg.what = Familia.BANCO_DADOS;
	    	msg.arg1 = Arg1.BACKGROUND;
	    	msg.arg2 = 0;
            msg.setData(bancoBuz.getFer(item));
            handler.sendMessageDelayed(msg, 50);
    	}
    }
	
	public void atualiza(){
    	
    	// Built without a Looper, the Handler binds to the thread of onCreateView, the main
    	// thread, so handleMessage may touch the views.
    	handler = new Handler() {
        	
            public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                  	
                   bundle1 = msg.getData();
                    switch (msg.what) {
		                case Familia.BANCO_DADOS:
		                	switch (msg.arg1) {
			                	case Arg1.BACKGROUND:
			                		switch (msg.arg2) {
			                			case 0:
			                				try {
			                					// A missing "Horarios" makes getString return null,
			                					// so the call throws; the catch logs it and the
			                					// spinner stays. An empty string also leaves the
			                					// view unchanged.
			                					if(!bundle1.getString("Horarios").equals(null) && !bundle1.get("Horarios").equals("")){
			                						// For example, "06:00" is shown as "\n06:00\n",
			                						// padded by one blank line above and below.
			                						tv_hor.setText("\n"+bundle1.getString("Horarios") + "\n");
			                						pb_aguarde.setVisibility(View.INVISIBLE);
			                					}
			                				}catch (Exception e) {
			                					Log.i(CATEGORIA, "Erro 0:" + e.getMessage());
			                				}
			                		}break;
			                	}break;
                    }
            }
                    
	     };     
    }

}
