/*
 * Service without its own work; onBind returns null, refusing binding.
 */
package br.tech.Service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PadraoLoc extends Service {

@Override
public IBinder onBind(Intent intent) {
	return null;
}

}
