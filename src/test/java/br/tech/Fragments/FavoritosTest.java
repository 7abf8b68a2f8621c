/*
 * Robolectric tests of the Favoritos screen inside Main and of its Op_Favoritos tabs: behaviour
 * offline, replacement of a stale or broken horarios.db by a new download, which timetable each
 * weekday tab shows for the selected favourite, how unfavouriting shrinks the spinner, and where
 * the download is written. Each test starts from the Host rule's empty device and running server.
 * The helpers wait for the alert, press Sim until the spinner fills, read the file's versao, and
 * reach the tab host through Favoritos' child fragment manager to read one tab's text.
 */
package br.tech.Fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.widget.Spinner;
import android.widget.TextView;

import br.tech.Host;
import br.tech.UI.Main;
import br.tech.UI.Op_Favoritos;
import br.tech.bustime.R;

import java.io.File;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoritosTest {
	@Rule
	public final Host host = new Host();

	/**
	 * Shadowing this service lets a test set the active network to null, which the app reads as
	 * offline.
	 */
	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Waits for any alert, then checks its title and that it is showing; the latest alert survives
	 * across activity builds until ShadowAlertDialog.reset(), so tests reset it before launching
	 * Main again.
	 */
	private static AlertDialog alert(String title) throws Exception {
		Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(alert).getTitle().toString());
		assertTrue(alert.isShowing());
		return alert;
	}

	@Test
	public void offlineAsksForAConnectionThenNaoClosesAndSimRetries() throws Exception {
		// Kept so the network can be put back later in the same test.
		NetworkInfo network = connectivity().getActiveNetworkInfo();
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		AlertDialog alert = alert("Conexão");
		// The negative button only closes the dialog and nothing is downloaded, so the Linhas page
		// checked below has no lines.
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.until(() -> false);
		assertFalse(alert.isShowing());
		// the Linhas page opens without a usable file
		ViewPager pager = main.findViewById(R.id.pager);
		pager.setCurrentItem(2);
		Host.until(() -> false);
		// instantiateItem returns the Linhas fragment already attached at position 2; its spinner
		// is empty because there is no file.
		assertEquals(0, ((Spinner) ((Fragment) pager.getAdapter().instantiateItem(pager, 2)).getView().findViewById(R.id.spinnerLinhas)).getCount());

		// Reset so that alert waits for the second Main's dialog instead of returning the first
		// one.
		ShadowAlertDialog.reset();
		main = Robolectric.buildActivity(Main.class).setup().get();
		alert("Conexão");
		// The network comes back only after the dialog is up, so the download is started by the
		// Sim answer.
		shadowOf(connectivity()).setActiveNetworkInfo(network);
		Spinner spinner = simUntilDownloaded(main);
		assertEquals(List.of("101 - Centro / Jardim Country", "102 - Centro / Vila Cruz"), Host.lines(spinner));
	}

	@Test
	public void anotherVersionOrAFileThatIsNoDatabaseIsDeletedAndDownloadedAgain() throws Exception {
		// Two ways the stored file can be unusable, each run on a fresh device with the served
		// database in place.
		for (String file : new String[] { "versao 3", "no database" }) {
			Host.device();
			Host.database();
			if (file.equals("versao 3")) {
				SQLiteDatabase db = SQLiteDatabase.openDatabase(Host.DB.getPath(), null, 0);
				// The served file has versao 2, as the check after the download shows, so 3 marks
				// a file of another version.
				db.execSQL("UPDATE Versao SET versao = 3");
				db.close();
			} else {
				// Overwrites the file with plain text, so it no longer opens as SQLite.
				Files.write(Host.DB.toPath(), "isto não é um banco de dados".getBytes());
			}
			ShadowAlertDialog.reset();
			Main main = Robolectric.buildActivity(Main.class).setup().get();
			alert("Conexão");
			// By the time the dialog shows, no file with versao 3 is left; for the text file
			// versao already reads -1.
			assertNotEquals(file, 3, versao());
			Spinner spinner = simUntilDownloaded(main);
			assertEquals(file, 2, versao());
			assertEquals(List.of("101 - Centro / Jardim Country", "102 - Centro / Vila Cruz"), Host.lines(spinner));
		}
	}

	/**
	 * Answers Sim until the download: the other screens may have opened the missing file meanwhile,
	 * which leaves an empty one that is deleted and asked for again.
	 */
	private static Spinner simUntilDownloaded(Main main) throws Exception {
		Spinner spinner = main.findViewById(R.id.spinnerLinhas);
		// At most three Sim presses, stopping as soon as the spinner has lines; each press waits
		// until the spinner fills or the until rounds run out.
		for (int i = 0; i < 3 && spinner.getCount() == 0; i++) {
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Host.until(() -> spinner.getCount() > 0);
		}
		return spinner;
	}

	/** Versao of the file on the device, -1 without one. */
	private static int versao() {
		if (!Host.DB.exists()) {
			return -1;
		}
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Host.DB.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// A file without a Versao table makes the query throw a RuntimeException, which counts as
		// no version; finally closes the handle on every path.
		try (Cursor c = db.rawQuery("SELECT versao FROM Versao", null)) {
			return c.moveToFirst() ? c.getInt(0) : -1;
		} catch (RuntimeException e) {
			return -1;
		} finally {
			db.close();
		}
	}

	/**
	 * Favoritos is the first fragment in Main's manager; Op_Favoritos sits in its child manager
	 * under op_favoritos, and its root view is the FragmentTabHost.
	 */
	private static FragmentTabHost tabs(Main main) {
		Fragment favoritos = main.getSupportFragmentManager().getFragments().get(0);
		return (FragmentTabHost) favoritos.getChildFragmentManager().findFragmentById(R.id.op_favoritos).getView();
	}

	private static String shown(Main main, String tab) throws Exception {
		tabs(main).setCurrentTabByTag(tab);
		// Runs the looper so the tab switch attaches that tab's fragment before it is looked up.
		Host.until(() -> false);
		// If the switch did not happen the fragment stays null and the next line throws, failing
		// the test instead of reading another tab's text.
		Fragment fragment = tabs(main).getCurrentTabTag().equals(tab)
				? main.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager()
						.findFragmentById(R.id.op_favoritos).getChildFragmentManager().findFragmentByTag(tab)
				: null;
		return ((TextView) fragment.getView().findViewById(R.id.tv_hor)).getText().toString().trim();
	}

	@Test
	public void selectingAFavouriteShowsItsThreeTimetables() throws Exception {
		Host.database();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Host.DB.getPath(), null, 0);
		// Adds a third favourite that has only weekday times; Sabado and Feriados are empty
		// strings.
		db.execSQL("INSERT INTO Linhas (Linha, Horarios, Favorito, Feriados, Sabado) VALUES (?, ?, 1, '', '')",
				new Object[] { "244 - Centro / Vila Tres", "05:30 14:30 22:30" });
		db.close();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Host.until(() -> false);
		// Before any selection the spinner's first entry, 101, is the one shown on the seg tab.
		assertEquals("05:40 06:20 07:00 12:10 17:30 18:40", shown(main, "seg"));
		Spinner spinner = main.findViewById(R.id.spinnerLinhas);
		// Index 1 of the spinner is 102.
		spinner.setSelection(1);
		assertEquals("06:00 07:15 11:50 17:45", shown(main, "seg"));
		assertEquals("07:00 12:30", shown(main, "sab"));
		assertEquals("08:00 16:00", shown(main, "dom"));
		// a line without Saturday times, chosen on the Seg tab after one with them
		shown(main, "seg");
		// Index 2 is the added 244.
		spinner.setSelection(2);
		assertEquals("05:30 14:30 22:30", shown(main, "seg"));
		assertEquals("", shown(main, "sab"));
		assertEquals("", shown(main, "dom"));

		// swiped away and back, Favoritos' view is made again with its tabs
		ViewPager pager = main.findViewById(R.id.pager);
		// Page 2 leaves page 0 outside ViewPager's default limit of one offscreen page, so its
		// view is destroyed; returning to page 0 builds it again.
		for (int page : new int[] { 1, 2, 0 }) {
			pager.setCurrentItem(page);
			Host.until(() -> false);
		}
		Spinner again = main.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.spinnerLinhas);
		// A different spinner instance shows the view was rebuilt, and the selection below must
		// still drive the tabs.
		assertNotSame(spinner, again);
		again.setSelection(1);
		assertEquals("06:00 07:15 11:50 17:45", shown(main, "seg"));
		assertEquals("08:00 16:00", shown(main, "dom"));
		// a reload asked for then lists each favourite once
		LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("Favoritos").putExtra("AtualizaLista", true));
		Host.until(() -> false);
		assertEquals(List.of("101 - Centro / Jardim Country", "102 - Centro / Vila Cruz", "244 - Centro / Vila Tres"),
				Host.lines(again));
	}

	@Test
	public void theWeekdayPicksTheTab() throws Exception {
		Host.database();
		// 2030-01-01 is a Tuesday, so these dates are a Sunday, a Saturday, a Monday and a Friday;
		// both weekdays must pick seg.
		String[][] days = { { "2030-01-06", "dom" }, { "2030-01-12", "sab" }, { "2030-01-14", "seg" }, { "2030-01-18", "seg" } };
		for (String[] day : days) {
			// Noon UTC keeps the same calendar day in any zone from UTC−11 to UTC+11.
			SystemClock.setCurrentTimeMillis(ZonedDateTime.parse(day[0] + "T12:00:00Z").toInstant().toEpochMilli());
			FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
			Op_Favoritos tabs = new Op_Favoritos();
			// commitNow attaches Op_Favoritos at once, so its tab host exists when it is checked.
			activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tabs).commitNow();
			assertEquals(day[0], day[1], ((FragmentTabHost) tabs.getView()).getCurrentTabTag());
		}

		// tabs made while the file could not be opened show a line sent once it is there
		Host.device();
		// An empty file where the directory belongs keeps the database from opening while the tabs
		// are built.
		Files.write(Host.DIR.toPath(), new byte[0]);
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Op_Favoritos tabs = new Op_Favoritos();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tabs).commitNow();
		// The file is swapped for the real directory and database before the HORARIOS broadcast
		// names a line.
		Host.DIR.delete();
		Host.database();
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("HORARIOS").putExtra("Linha", "102 - Centro / Vila Cruz"));
		Host.until(() -> false);
		TextView seg = tabs.getChildFragmentManager().findFragmentByTag("seg").getView().findViewById(R.id.tv_hor);
		assertEquals("06:00 07:15 11:50 17:45", seg.getText().toString().trim());
	}

	@Test
	public void unfavouritingShrinksTheListUntilNoneIsLeft() throws Exception {
		Host.database();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Host.until(() -> false);
		Spinner spinner = main.findViewById(R.id.spinnerLinhas);
		// The served file has 101 and 102 as favourites; the button unfavourites the selected 101.
		main.findViewById(R.id.button).performClick();
		Host.until(() -> false);
		assertEquals(List.of("102 - Centro / Vila Cruz"), Host.lines(spinner));
		// the Linhas2 page is refreshed too
		android.widget.ListView list = main.findViewById(R.id.lv_linhas);
		// Row 0 of the Linhas2 list is 101, and its star is now off.
		assertEquals(R.drawable.star1_off, ((emb.List.User) list.getItemAtPosition(0)).getImage());

		// Removing the last favourite shows the Favoritos alert and empties the spinner.
		main.findViewById(R.id.button).performClick();
		AlertDialog alert = alert("Favoritos");
		assertTrue(shadowOf(alert).getMessage().toString().startsWith("Você não possui linhas favoritas!"));
		assertEquals(0, spinner.getCount());
		// the button with no line listed
		main.findViewById(R.id.button).performClick();
		Host.until(() -> false);
		assertEquals(0, spinner.getCount());
	}

	@Test
	public void theDownloadIsWrittenWhereTheFileIsLookedFor() throws Exception {
		// Moves external storage to another path before the first launch; the spinner can only
		// fill if the file is written where the app then reads it.
		ShadowEnvironment.setExternalStorageDirectory(new File("/mnt/outro").toPath());
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Spinner spinner = main.findViewById(R.id.spinnerLinhas);
		Host.until(() -> spinner.getCount() > 0);
		assertEquals(List.of("101 - Centro / Jardim Country", "102 - Centro / Vila Cruz"), Host.lines(spinner));
	}
}
