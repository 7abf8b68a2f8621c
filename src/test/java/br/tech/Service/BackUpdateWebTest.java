/*
 * Checks the background refresh path. A connectivity broadcast to NetworkChange starts
 * BackUpdateWeb, which posts to the server and merges the reply into Linhas by Indice or by line
 * name, inserting the lines it lacks, and then stops itself. A destroyed service must ignore later
 * HTTP broadcasts, and offline no service starts and updateFavoritos returns false. Each test
 * starts from the served horarios.db placed by setUp.
 */
package br.tech.Service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import org.robolectric.RuntimeEnvironment;

import br.tech.Host;
import br.tech.Receiver.NetworkChange;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BackUpdateWebTest {
	@Rule
	public final Host host = new Host();

	@Before
	public void setUp() throws Exception {
		Host.database();
	}

	/**
	 * The where text goes into the SQL as it is given; only the first matching row is returned,
	 * and null when none match.
	 */
	private static String[] row(SQLiteDatabase db, String where) {
		Cursor c = db.rawQuery("SELECT Linha, Indice, Horarios, Cidade FROM Linhas WHERE " + where, null);
		String[] row = c.moveToFirst() ? new String[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3) } : null;
		c.close();
		return row;
	}

	@Test
	public void connectivityChangeStartsTheRefreshWhichUpdatesAndInsertsLines() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A line found only by its name, one found by Indice with another name, one that is missing
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Host.DB.getPath(), null, 0);
		db.execSQL("UPDATE Linhas SET Indice = '90', Horarios = 'velho' WHERE Indice = '2'");
		db.execSQL("UPDATE Linhas SET Linha = 'nome antigo' WHERE Indice = '1'");
		db.execSQL("DELETE FROM Linhas WHERE Indice = '4'");
		db.close();

		new NetworkChange().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(BackUpdateWeb.class.getName(), started.getComponent().getClassName());

		ServiceController<BackUpdateWeb> service = Robolectric.buildService(BackUpdateWeb.class, started).create();
		// The first wait ends once the POST reaches the server; the second lets the reply be
		// processed and written before the file is read.
		Host.until(() -> host.server.requests.contains("POST /BusTime/consultalinha_vetor.php"));
		Host.until(() -> false);

		db = SQLiteDatabase.openDatabase(Host.DB.getPath(), null, 0);
		// Indice 1 was matched, so its name is set back from nome antigo and its times and city
		// are filled in.
		assertArrayEquals(new String[] { "101 - Centro / Jardim Country", "1", "05:40 06:20 07:00 12:10 17:30 18:40", "Pocos de Caldas" },
				row(db, "Indice = '1'"));
		// The row matched by name gets Indice 2 back and its times replaced.
		assertArrayEquals(new String[] { "102 - Centro / Vila Cruz", "2", "06:00 07:15 11:50 17:45", "Pocos de Caldas" },
				row(db, "Linha = '102 - Centro / Vila Cruz'"));
		assertNotNull(row(db, "Indice = '4' AND Linha = '305 - Centro / Parque das Nações'"));
		assertNull(row(db, "Cidade = 'Andradas'"));
		db.close();
		// After merging the reply, the service has stopped itself.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());

		// once destroyed, the service no longer takes replies
		service.destroy();
		// A reply in the shape the service parses, carrying an Indice no row has; its absence
		// afterwards shows the HTTP receiver no longer acts once the service is destroyed.
		String reply = "{\"products\":[{\"index\":\"77\",\"linha\":\"777 - Depois\",\"segsex\":\"x\",\"sab\":\"x\","
				+ "\"dom\":\"x\",\"notificacao\":\"\",\"cidade\":\"Pocos de Caldas\"}]}";
		android.support.v4.content.LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("HTTP").putExtra("resultado", reply));
		Host.until(() -> false);
		db = SQLiteDatabase.openDatabase(Host.DB.getPath(), null, 0);
		assertNull(row(db, "Indice = '77'"));
		db.close();
	}

	@Test
	public void offlineNothingStartsAndTheServiceStopsWithFalse() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		new NetworkChange().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// With no active network, NetworkChange starts no service.
		assertNull(shadowOf(app).getNextStartedService());

		ServiceController<BackUpdateWeb> service = Robolectric.buildService(BackUpdateWeb.class).create();
		// Bound directly, the service reports false from updateFavoritos while offline and stops
		// itself; the looper run afterwards gives any request time to reach the server.
		BackUpdateWeb.ServiceConexaoBinder binder = (BackUpdateWeb.ServiceConexaoBinder) service.get().onBind(new Intent());
		assertFalse(binder.getInterfaceBackUpdateWeb().updateFavoritos());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		Host.until(() -> false);
		assertTrue(host.server.requests.isEmpty());
	}
}
