/*
 * Tests of Main and Sobre. On first launch Main downloads the database under a progress dialog and
 * builds the three pages. The options menu opens Sobre, a mail chooser and the store page, falling
 * back to the web page when no store app resolves. Back must be pressed twice to leave, and an
 * uncaught exception is recorded in the Anr table of BE.db and handed on to the handler installed
 * before it. The Host rule gives each test an empty device and a running server.
 */
package br.tech.UI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.Spinner;
import android.widget.TextView;

import br.tech.Fragments.Favoritos;
import br.tech.Fragments.Linhas;
import br.tech.Fragments.Linhas2;
import br.tech.Host;
import br.tech.Sobre;
import br.tech.bustime.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	@Rule
	public final Host host = new Host();

	@Test
	public void firstRunDownloadsTheDatabaseAndListsTheFavourites() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ViewPager pager = main.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		Spinner spinner = main.findViewById(R.id.spinnerLinhas);
		// A short looper run lets the posted progress dialog show before it is inspected.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		assertEquals("Fazendo Download do Banco de Dados", shadowOf((ProgressDialog) progress).getMessage().toString());

		// Waits for both the lines and the dialog's dismissal, since either may come first.
		Host.until(() -> spinner.getCount() > 0 && !progress.isShowing());
		// The GET for DB_PATH shows that the file came from the server and not from the device.
		assertTrue(host.server.requests.contains("GET " + StandInServer.DB_PATH));
		assertFalse(progress.isShowing());
		assertEquals(List.of("101 - Centro / Jardim Country", "102 - Centro / Vila Cruz"), Host.lines(spinner));
		// Favoritos is created at once as the first page; the other two pages are reached through
		// instantiateItem.
		assertTrue(main.getSupportFragmentManager().getFragments().get(0) instanceof Favoritos);
		assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof Linhas2);
		assertTrue(pager.getAdapter().instantiateItem(pager, 2) instanceof Linhas);
		// the analytics stand-in got the screens' hits
		assertTrue(ShadowLog.getLogsForTag("EasyTracker").stream().anyMatch(l -> l.msg.contains("&cd=br.tech.UI.Main")));
	}

	@Test
	public void optionsMenuOpensSobreMailAndMarket() throws Exception {
		Host.database();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Host.until(() -> false);
		// the popup is anchored to the action bar's item
		assertTrue(main.findViewById(R.id.opcoes).isShown());
		// Clicking opcoes opens the popup; its items are then driven through onMenuItemClick
		// directly.
		shadowOf(main).clickMenuItem(R.id.opcoes);

		main.onMenuItemClick(new RoboMenuItem(R.id.sobre));
		assertEquals(Sobre.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		main.onMenuItemClick(new RoboMenuItem(R.id.relatar_erro));
		// The mail intent is wrapped in a chooser and read back from the chooser's EXTRA_INTENT.
		Intent chooser = next(main);
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "contato@app.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		main.onMenuItemClick(new RoboMenuItem(R.id.avaliar));
		// Before checkActivities is turned on, the store intent is recorded without needing an app
		// that handles it.
		assertEquals("market://details?id=br.tech.bustime", next(main).getData().toString());

		// with no store app, the web page
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=br.tech.bustime"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
		main.onMenuItemClick(new RoboMenuItem(R.id.avaliar));
		assertEquals(web.getData(), next(main).getData());
	}

	/** The activity the menu's own thread started. */
	private static Intent next(Main main) throws Exception {
		Intent intent = null;
		for (int i = 0; i < 100 && intent == null; i++) {
			Thread.sleep(20);
			intent = shadowOf(main).getNextStartedActivity();
		}
		return intent;
	}

	@Test
	public void sobreShowsTheVersionAndCloses() {
		Sobre sobre = Robolectric.buildActivity(Sobre.class).setup().get();
		assertEquals("Versão 1.0", ((TextView) sobre.findViewById(R.id.tv_versao)).getText().toString());
		sobre.findViewById(R.id.bt_fecha).performClick();
		assertTrue(sobre.isFinishing());
	}

	@Test
	public void backTwiceLeaves() throws Exception {
		Host.database();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.onBackPressed();
		// The first back press only warns with a toast and keeps the activity.
		assertEquals("Para sair pressione novamente", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void uncaughtExceptionIsRecordedInTheAnrTable() throws Exception {
		List<Throwable> handedOn = new ArrayList<Throwable>();
		// Installed before Main, so the crash recorder that Main installs keeps this one as the
		// handler it passes crashes to.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
		Host.database();
		// Main and Favoritos each ask for the recorder
		Robolectric.buildActivity(Main.class).setup();
		Host.until(() -> false);
		RuntimeException crash = new RuntimeException("falhou", new IllegalStateException("causa"));
		// A fixed one-frame stack trace gives the recorded text a known frame to look for.
		crash.setStackTrace(new StackTraceElement[] { new StackTraceElement("br.tech.bustime.X", "y", "X.java", 1) });
		// Called directly on the current thread, so no thread actually dies.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

		// Handed on exactly once, although two screens asked for the recorder.
		assertEquals(List.of(crash), handedOn);
		SQLiteDatabase db = SQLiteDatabase.openDatabase("/mnt/sdcard/.Tech-on/BE.db", null, 0);
		Cursor c = db.rawQuery("SELECT tipo, erro FROM Anr WHERE app = 'br.tech.bustime' ORDER BY tipo", null);
		// Two rows per crash: tipo 0 holds the exception's stack trace text and tipo 1 the
		// cause's, as the checks in tipo order show.
		assertEquals(2, c.getCount());
		assertTrue(c.moveToFirst());
		assertEquals(0, c.getInt(0));
		assertTrue(c.getString(1).contains("br.tech.bustime.X.y"));
		assertTrue(c.moveToLast());
		assertEquals(1, c.getInt(0));
		assertTrue(c.getString(1).contains("causa"));
		c.close();
		db.close();
	}
}
