/*
 * Drives MainActivity on an empty device. Online, it downloads horarios.db, fills the favourites
 * spinner and timetable, toggles a favourite and opens Sobre; offline, it shows the connection
 * dialog and never contacts the server. The rule's fresh storage is what makes each launch start a
 * download.
 */
package br.tech;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import br.tech.bustime.R;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public final Host host = new Host();

	@Test
	public void downloadsShowsTheTimetableTogglesTheFavouriteAndOpensSobre() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Dialog download = ShadowDialog.getLatestDialog();
		// No database exists yet, so the latest dialog right after setup is the download progress
		// dialog.
		assertTrue(download.isShowing());
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinnerLinhas);
		Host.until(() -> spinner.getCount() > 0);
		assertFalse(download.isShowing());
		assertEquals(List.of("101 - Centro / Jardim Country", "102 - Centro / Vila Cruz"), Host.lines(spinner));
		TextView horarios = (TextView) activity.findViewById(R.id.horarios);
		// The timetable view shows the weekday times of the first favourite, 101.
		assertTrue(horarios.getText().toString().contains("05:40 06:20 07:00 12:10 17:30 18:40"));

		View button = activity.findViewById(R.id.button);
		assertEquals(R.drawable.button_favorito_on, shadowOf(button.getBackground()).getCreatedFromResId());
		// The flag is read straight after the click with no looper run, so the Favorito write has
		// to happen during the click itself.
		button.performClick();
		assertEquals(0, br.tech.Fragments.LinhasTest.favorito("101 - Centro / Jardim Country"));
		assertEquals(R.drawable.button_favorito_off, shadowOf(button.getBackground()).getCreatedFromResId());

		shadowOf(activity).clickMenuItem(R.id.sobre);
		assertEquals(Sobre.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offlineTheDialogAsksForAConnection() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		Robolectric.buildActivity(MainActivity.class).setup();
		// The progress dialog is shown before the alert, so it is first in the shown list while
		// the alert is the latest.
		Dialog download = ShadowDialog.getShownDialogs().get(0);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Conexão", shadowOf(alert).getTitle().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.until(() -> false);
		assertFalse(download.isShowing());
		// An empty request list shows that answering the alert offline closes the dialog without
		// starting a download.
		assertTrue(host.server.requests.isEmpty());
	}
}
