/*
 * Records uncaught exceptions in the BE.db error database under /mnt/sdcard/.Tech-on/, then hands
 * them to the previously installed default handler. Each stack frame whose text contains pack is
 * stored as an Anr row with tipo 0. If any such row was stored and the exception has a cause, the
 * whole report is also stored as tipo 1; otherwise the report is stored as tipo 2.
 */
package emb.Logs;

import android.app.Activity;
import android.util.Log;

import emb.Modules.BancoErros;

public class ExceptionANR implements Thread.UncaughtExceptionHandler {
	private Activity app = null;
	private String pack = "";
	private Thread.UncaughtExceptionHandler defaultUEH;

	public ExceptionANR(Activity app, String pack) {
		// Captured before this handler is installed, so the last step can pass the exception on to
		// whatever handled it before.
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		this.app = app;
		this.pack = pack;
	}

	public void uncaughtException(Thread t, Throwable e) {
		// Set once any tipo 0 row is written; it decides whether the report below is stored as
		// tipo 1 or tipo 2.
		boolean er = false;
		String report = "";
		StackTraceElement[] arr = e.getStackTrace();
		report += e.toString() + "\n\n";
		report += "--------- Stack trace ---------\n\n";
		for (int i = 0; i < arr.length; i++) {
			if (arr[i].toString().contains(pack)) {
				report += "    " + arr[i].toString() + "\n";
				try {
					// A new helper, and so a new database open, is made for each matching frame; a
					// failing write is logged and the loop goes on to the next frame.
					new BancoErros(app, "/mnt/sdcard/.Tech-on/").addANR(
							app.getPackageName(), arr[i].toString(), 0);// erro
																		// no
																		// main
																		// (localizado)
					er = true;
				} catch (Exception e1) {
					e1.printStackTrace();
					Log.e("ERRO", "Erro db " + e1.getMessage());
				}
			}
		}
		report += "-------------------------------\n\n";
		// If the exception was thrown in a background thread inside
		// AsyncTask, then the actual exception can be found with getCause
		report += "--------- Cause ---------\n\n";
		Throwable cause = e.getCause();
		if (cause != null) {
			report += cause.toString() + "\n\n";
			arr = cause.getStackTrace();
			for (int i = 0; i < arr.length; i++)
				report += "    " + arr[i].toString() + "\n";
			if (er)
				try {
					new BancoErros(app, "/mnt/sdcard/.Tech-on/").addANR(
							app.getPackageName(), report, 1);// erro no desvio
																// pego
				} catch (Exception e1) {
					e1.printStackTrace();
					Log.e("ERRO", "Erro db " + e1.getMessage());
				}
		}
		report += "-------------------------------\n\n";
		if (!er)
			if (cause != null || arr != null)
				try {
					new BancoErros(app, "/mnt/sdcard/.Tech-on/").addANR(
							app.getPackageName(), report, 2);// erro no desvio
																// pego
				} catch (Exception e1) {
					e1.printStackTrace();
					Log.e("ERRO", "Erro db " + e1.getMessage());
				}
		Log.e("ERRO", "MONITOR DE ERROS " + "\n" + report + "\n");
		// Delegating last lets the platform end the thread or process as it would have without
		// this handler.
		defaultUEH.uncaughtException(t, e);
	}

}
