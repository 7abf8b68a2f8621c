/*
 * Restarts BackUpdateWeb on a connectivity broadcast whenever an active network exists.
 */
package br.tech.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import br.tech.Service.BackUpdateWeb;
import br.tech.Service.BackUpdateWeb_Interface;

public class NetworkChange extends BroadcastReceiver {
	private BackUpdateWeb_Interface backUpdateWeb_interface;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The returned string is not used here.
		NetworkUtil.getConnectivityStatusString(context);
		ConnectivityManager connMngr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ntInfo = connMngr.getActiveNetworkInfo();

		// With no active network, the service is not started.
		if (ntInfo != null) {
			context.startService(new Intent(context, BackUpdateWeb.class));
		}
	}

}
