/*
 * Robolectric tests of three database helpers, each checked against its SQLite file, which the
 * test opens directly to seed rows or inspect the schema: BancoBuz reading a seeded row, BancoGen
 * creating tables on a new file only, and BancoErros storing rows and logging them under tag doIn.
 */
package emb;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import br.tech.BancoBuz;

import br.tech.Host;

import com.google.analytics.tracking.android.EasyTracker;

import emb.Modules.BancoErros;
import emb.Modules.BancoGen;

import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BancoTest {

	@Before
	public void setUp() throws Exception {
		Host.device();
		Host.DIR.mkdirs();
	}

	@Test
	public void bancoBuzReadsAStopByZoneAndByStreet() throws Exception {
		Host.database();
		// Flags 0 means read-write without OPEN_CREATE, so this open only succeeds on a file that
		// Host.database() has already left in place.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Host.DB.getPath(), null, 0);
		db.execSQL("CREATE TABLE Buz (Zona INTEGER, Rua INTEGER, Linha INTEGER, Horario INTEGER)");
		db.execSQL("INSERT INTO Buz VALUES (3, 14, 101, 540)");
		db.close();
		BancoBuz banco = new BancoBuz(RuntimeEnvironment.getApplication(), EasyTracker.getInstance(RuntimeEnvironment.getApplication()));
		// Both lookups must return the same single row: zone 3 through getZona("3") and street 14
		// through getRua("14"), with every column read back as an int.
		for (Bundle stop : new Bundle[] { banco.getZona("3"), banco.getRua("14") }) {
			assertEquals(3, stop.getInt("Zona"));
			assertEquals(14, stop.getInt("Rua"));
			assertEquals(101, stop.getInt("Linha"));
			assertEquals(540, stop.getInt("Horario"));
		}
	}

	@Test
	public void bancoGenCreatesItsTablesOnANewFileOnly() {
		// Two statements are passed, but the check at the end expects no Nunca table in the file,
		// so only the Pessoa table is relied on.
		String[] tables = { "CREATE TABLE Pessoa (_id INTEGER PRIMARY KEY, nome TEXT)", "CREATE TABLE Nunca (x TEXT)" };
		String file = "/mnt/sdcard/.Tech-on/gen.db";
		BancoGen banco = new BancoGen(RuntimeEnvironment.getApplication(), file, 1, tables, 1);
		ContentValues ana = new ContentValues();
		ana.put("nome", "Ana");
		banco.insert("Pessoa", ana);
		banco.read("Pessoa");
		banco.close();
		// opened again, the CREATE statements do not run
		banco = new BancoGen(RuntimeEnvironment.getApplication(), file, 1, tables, 1);
		// One matching row shows that the row inserted before close() survived the second
		// construction on the same file.
		Cursor c = banco.getCursor("Pessoa", null, "nome", "Ana", null);
		assertEquals(1, c.getCount());
		c.close();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file, null, SQLiteDatabase.OPEN_READONLY);
		Cursor nunca = db.rawQuery("SELECT name FROM sqlite_master WHERE name = 'Nunca'", null);
		assertEquals(0, nunca.getCount());
		nunca.close();
		db.close();
	}

	@Test
	public void bancoErrosKeepsRowsAndDumpsThem() {
		BancoErros banco = new BancoErros(RuntimeEnvironment.getApplication(), "/mnt/sdcard/.Tech-on/");
		// The repeated "b" feeds the grouped dump checked below: two b's and one a are expected as
		// "[b, a] // [2, 1]".
		for (String erro : new String[] { "b", "a", "b" }) {
			banco.addErro(erro, "app", "contexto", 9007, 8008, 1);
		}
		banco.addAcesso("app");
		banco.addANR("app", "pilha do erro", 2);
		ShadowLog.clear();
		banco.getData();
		banco.getErros();
		banco.getErroOrd("exception");
		banco.getANR();
		// All doIn messages are joined into one string, so each contains() may match any dumped
		// row, and a failure prints the whole dump.
		String log = ShadowLog.getLogsForTag("doIn").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
		assertTrue(log, log.contains(" // 1")); // the Atualizacao row with its version
		assertTrue(log, log.contains("a // 9007 // contexto // 1"));
		assertTrue(log, log.contains("[b, a] // [2, 1]"));
		assertTrue(log, log.contains(" // 2 // pilha do erro"));

		SQLiteDatabase db = SQLiteDatabase.openDatabase("/mnt/sdcard/.Tech-on/BE.db", null, SQLiteDatabase.OPEN_READONLY);
		Cursor acesso = db.rawQuery("SELECT app FROM Acesso", null);
		assertEquals(1, acesso.getCount());
		acesso.close();
		db.close();
	}
}
