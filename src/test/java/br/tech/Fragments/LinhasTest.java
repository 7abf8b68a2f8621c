/*
 * Robolectric tests of the line lists. The star in the Linhas2 list and the favourite button on
 * the Linhas page both flip Favorito in horarios.db and refresh the Favoritos spinner. A download
 * cut midway by a socket that sends only part of the file must leave no file behind for Linhas,
 * Linhas2 or MainActivity. Offline, Linhas shows the connection dialog; online, its progress
 * dialog closes once the four lines arrive. favorito reads the stored flag and is also used by
 * MainActivityTest.
 */
package br.tech.Fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import br.tech.Host;
import br.tech.MainActivity;
import br.tech.UI.Main;
import br.tech.bustime.R;

import emb.List.User;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LinhasTest {
	/**
	 * Third of the four lines in the served file and not a favourite there, so the first toggle
	 * sets Favorito to 1.
	 */
	private static final String LINE = "203 - Rodoviária / Santa Rosália";
	@Rule
	public final Host host = new Host();

	/**
	 * Reads the Favorito flag of one line; for a line that is missing, getInt fails on the empty
	 * cursor and the test fails with it.
	 */
	public static int favorito(String linha) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Host.DB.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("SELECT Favorito FROM Linhas WHERE Linha = ?", new String[] { linha })) {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			db.close();
		}
	}

	@Test
	public void aStarInTheListTogglesTheFavourite() throws Exception {
		Host.database();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Host.until(() -> false);
		ListView list = main.findViewById(R.id.lv_linhas);
		Spinner favoritos = main.findViewById(R.id.spinnerLinhas);
		assertEquals(4, list.getCount());
		// Two clicks: the first marks the line and the second clears it, checking the database,
		// the row's star and the spinner after each.
		for (int marked : new int[] { 1, 0 }) {
			// getChildAt counts laid-out rows, which here are all four, so child 2 is the row of
			// LINE.
			list.getChildAt(2).findViewById(R.id.im_icone).performClick();
			Host.until(() -> false);
			assertEquals(marked, favorito(LINE));
			assertEquals(marked == 1 ? R.drawable.star1_on : R.drawable.star1_off, ((User) list.getItemAtPosition(2)).getImage());
			assertEquals(marked == 1, Host.lines(favoritos).contains(LINE));
		}
	}

	@Test
	public void theLinhasButtonTogglesTheFavourite() throws Exception {
		Host.database();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ViewPager pager = main.findViewById(R.id.pager);
		pager.setCurrentItem(2);
		Host.until(() -> false);
		// instantiateItem hands back the Linhas fragment the pager already attached at position 2.
		View linhas = ((Linhas) pager.getAdapter().instantiateItem(pager, 2)).getView();
		Spinner spinner = linhas.findViewById(R.id.spinnerLinhas);
		assertEquals(4, spinner.getCount());
		spinner.setSelection(2);
		Host.until(() -> false);
		View button = linhas.findViewById(R.id.button);
		// getCreatedFromResId tells which drawable resource the button's background was inflated
		// from.
		assertEquals(R.drawable.button_favorito_off, shadowOf(button.getBackground()).getCreatedFromResId());
		button.performClick();
		Host.until(() -> false);
		assertEquals(1, favorito(LINE));
		assertEquals(R.drawable.button_favorito_on, shadowOf(button.getBackground()).getCreatedFromResId());
		assertTrue(Host.lines((Spinner) main.findViewById(R.id.spinnerLinhas)).contains(LINE));
	}

	@Test
	public void aDownloadCutMidwayLeavesNoFile() throws Exception {
		Host.database();
		// The whole file sets the Content-Length, so the client expects more bytes than the 4096
		// it is sent.
		byte[] whole = Files.readAllBytes(Host.DB.toPath());
		// The rule's server is stopped so this socket can bind the address and port in its place.
		host.server.stop();
		AtomicInteger served = new AtomicInteger();
		try (ServerSocket cut = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> {
				while (!cut.isClosed()) {
					try (Socket client = cut.accept()) {
						// A single read takes in the request, up to 8192 bytes, before the reply
						// starts.
						client.getInputStream().read(new byte[8192]);
						OutputStream out = client.getOutputStream();
						out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + whole.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
						out.write(whole, 0, 4096);
						out.flush();
						Thread.sleep(200);
						client.setSoLinger(true, 0); // the connection drops
						// Counted just before the try block closes the socket; with linger 0 that
						// close resets the connection instead of ending it normally.
						served.incrementAndGet();
					} catch (Exception e) {
						// closed
					}
				}
			}).start();
			// Each screen gets a fresh, empty device, so it starts its own download against the
			// cutting socket.
			for (String screen : new String[] { "Linhas", "Linhas2", "MainActivity" }) {
				Host.device();
				int before = served.get();
				if (screen.equals("MainActivity")) {
					Robolectric.buildActivity(MainActivity.class).setup();
				} else {
					FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
					activity.getSupportFragmentManager().beginTransaction()
							.add(android.R.id.content, screen.equals("Linhas") ? new Linhas() : new Linhas2()).commitNow();
				}
				// Waits up to 100 × 50 ms = 5 s for this screen's connection to be served, then
				// 500 ms more for the app to react to the reset before the file is checked.
				for (int i = 0; i < 100 && served.get() == before; i++) {
					Thread.sleep(50);
				}
				Thread.sleep(500);
				assertFalse(screen, Host.DB.exists());
			}
		}
	}

	@Test
	public void linhasAsksForAConnectionOfflineAndClosesItsDialogAfterTheDownload() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new Linhas()).commitNow();
		// The progress dialog is shown before the alert, so index 0 of the shown dialogs picks it.
		Dialog progress = ShadowDialog.getShownDialogs().get(0);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Conexão", shadowOf(alert).getTitle().toString());
		// Answering the alert's positive button while offline closes the progress dialog.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.until(() -> false);
		assertFalse(progress.isShowing());

		// With the network back, a new Linhas downloads at once and keeps its dialog up until the
		// spinner holds the four lines.
		shadowOf(cm).setActiveNetworkInfo(network);
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Linhas linhas = new Linhas();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, linhas).commitNow();
		Dialog download = ShadowDialog.getLatestDialog();
		assertTrue(download.isShowing());
		Spinner spinner = linhas.getView().findViewById(R.id.spinnerLinhas);
		Host.until(() -> spinner.getCount() > 0);
		assertEquals(4, spinner.getCount());
		assertFalse(download.isShowing());
	}
}
