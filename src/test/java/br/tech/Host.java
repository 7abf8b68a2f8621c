/*
 * JUnit rule and static helpers that set up what the app finds outside itself. Before each test
 * the rule wipes and recreates /mnt/sdcard as external storage and starts a server built from
 * stubs/seed.txt; after the test it stops that server. Tests call device again to reset storage
 * during a test, database to place horarios.db before a screen starts, until to let the main
 * looper and background threads make progress, and lines to read a spinner's entries.
 */
package br.tech;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Spinner;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServer;

/**
 * The host's part in tests: the device's storage, the stand-in server and the main looper. As a
 * rule, each test gets an empty device and the stand-in server.
 */
public class Host extends ExternalResource {
	public static final File DIR = new File("/mnt/sdcard/.Tech-on");
	public static final File DB = new File(DIR, "horarios.db");
	/**
	 * Read once when the class loads, before any test installs ExceptionANR, so device can put
	 * back the handler the runner started with.
	 */
	private static final Thread.UncaughtExceptionHandler HANDLER = Thread.getDefaultUncaughtExceptionHandler();
	public StandInServer server;

	@Override
	protected void before() throws Exception {
		device();
		server = new StandInServer(new File("stubs/seed.txt")).start();
	}

	@Override
	protected void after() {
		server.stop();
	}

	/** An empty /mnt/sdcard as the device's external storage, and no state left by other tests. */
	public static void device() throws Exception {
		File sdcard = new File("/mnt/sdcard");
		delete(sdcard);
		sdcard.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		// Clears the LocalBroadcastManager singleton so receivers registered by an earlier test's
		// fragments cannot take this test's broadcasts.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		Thread.setDefaultUncaughtExceptionHandler(HANDLER);
	}

	/** horarios.db as the server hands it out, already on the device. */
	public static void database() throws Exception {
		DIR.mkdirs();
		new StandInServer(new File("stubs/seed.txt")).writeDatabase(DB);
	}

	/** Runs the main looper, its clock and the background threads until done, 20 s at most. */
	public static void until(BooleanSupplier done) throws Exception {
		// Each round sleeps 20 ms of real time for background threads, then advances the main
		// looper's clock by 100 ms so posted and delayed tasks run; a supplier that never turns
		// true, such as () -> false, makes all 400 rounds run.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// A last second of looper time runs even once done holds, so work posted by the step that
		// satisfied it still executes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The lines a spinner lists. */
	public static List<String> lines(Spinner spinner) {
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < spinner.getCount(); i++) {
			lines.add(spinner.getItemAtPosition(i).toString());
		}
		return lines;
	}

	private static void delete(File file) {
		// listFiles returns null for a plain file or a missing path, so the recursion stops there
		// and delete is tried on the path directly.
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				delete(child);
			}
		}
		file.delete();
	}
}
