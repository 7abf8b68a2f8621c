/*
 * Turns the active network into one of three status strings and logs it before returning it: no
 * active network, Wi-Fi, or any other type, which is reported as mobile data.
 */
package br.tech.Receiver;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import emb.Logs.Elog;

/**
 * Describes the active network in words.
 */
public class NetworkUtil {

	public static String getConnectivityStatusString(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		String status;
		// A null NetworkInfo from getActiveNetworkInfo means no default network is up, which is
		// the offline case.
		if (info == null) {
			status = "Sem conexão com a Internet";
		} else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			status = "Wifi ativo";
		} else {
			status = "Dados móveis ativos";
		}
		Elog.d("NetworkUtil", status);
		return status;
	}
}
