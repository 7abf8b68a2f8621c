/*
 * Thin static wrappers over android.util.Log, plus the step that installs the crash recorder;
 * callers choose the tag, and each message passes through String.valueOf, so a null message is
 * logged as the text null instead of reaching Log as null.
 */
package emb.Logs;

import android.app.Activity;
import android.util.Log;

/**
 * Log helpers of the library: d, i and e write to the Android log under the given tag.
 */
public class Elog {

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	/**
	 * Installs ExceptionANR as the default handler of uncaught exceptions, unless one already is;
	 * it keeps the previous one and hands each crash on to it.
	 */
	public static void getLogANR(Activity activity, String pack) {
		// The instanceof test keeps a later call from wrapping an ExceptionANR inside another one,
		// so several screens asking for it still install it once.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionANR)) {
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionANR(activity, pack));
		}
	}
}
