/*
 * The host's part of a start: stands in for the device's launcher under Robolectric. It points
 * the stand-in device's external storage at /mnt/sdcard, starts the stand-in server, launches
 * br.tech.UI.Main (or br.tech.MainActivity with -Dactivity=MainActivity) with an active network,
 * runs the main looper until the lines are shown, prints the screen and saves
 * target/<activity>.png. Run by the README's start command; not part of the test run.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import br.tech.MainActivity;
import br.tech.UI.Main;
import br.tech.bustime.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		File sdcard = new File("/mnt/sdcard");
		sdcard.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		boolean present = new File("/mnt/sdcard/.Tech-on/horarios.db").exists();
		StandInServer server = new StandInServer(new File("stubs/seed.txt")).start();
		try {
			Class<? extends Activity> start = "MainActivity".equals(System.getProperty("activity"))
					? MainActivity.class : Main.class;
			System.out.println("== start " + start.getName() + (present
					? " (horarios.db already there)" : " (first run: no horarios.db)"));
			Activity activity = Robolectric.buildActivity(start).setup().get();
			Spinner spinner = activity.findViewById(R.id.spinnerLinhas);
			// Unlike a device, where the main looper runs by itself, queued work here runs only
			// inside idleFor, so this loop drives it: up to 300 rounds of a 50 ms sleep plus 100
			// ms of looper time, about 15 s real and 30 s simulated, stopping early once the
			// spinner has items and no dialog is showing.
			for (int i = 0; i < 300 && (spinner.getCount() == 0 || ShadowDialog.getLatestDialog() != null
					&& ShadowDialog.getLatestDialog().isShowing()); i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			System.out.println("server requests: " + server.requests);
			print(activity.getWindow().getDecorView(), "");
			View root = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File("target/" + start.getSimpleName() + ".png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screen saved: " + png.getAbsolutePath());
		} finally {
			server.stop();
		}
	}

	/** Prints what the screen shows: spinners, tabs, lists and texts. */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof Spinner) {
			Spinner spinner = (Spinner) view;
			StringBuilder lines = new StringBuilder();
			for (int i = 0; i < spinner.getCount(); i++) {
				lines.append(i == spinner.getSelectedItemPosition() ? "\n  > " : "\n    ")
						.append(spinner.getItemAtPosition(i));
			}
			System.out.println(indent + "spinner:" + lines);
		} else if (view instanceof ListView) {
			ListView list = (ListView) view;
			System.out.println(indent + "list of " + list.getCount() + " lines:");
		} else if (view instanceof TabHost) {
			System.out.println(indent + "tab shown: " + ((TabHost) view).getCurrentTabTag());
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText().toString().trim()
					.replace("\n", "\n" + indent));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + (view instanceof ListView ? "  " : ""));
			}
		}
	}
}
