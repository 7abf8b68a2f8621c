/*
 * Keeps an SQLite error log with four tables: Atualizacao for schema-version stamps, Erros for
 * caught errors, Acesso for app accesses and Anr for crash records. The constructors open the file
 * at once and keep the readable handle in database. Inserts go through getWritableDatabase, while
 * reads and the scans after each insert use database. Most methods do nothing when BANCOATIVADO is
 * false, but addAcesso and getANR run regardless. The get methods only write rows to the log and
 * return nothing.
 */
package emb.Modules;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import emb.Info.DataHora;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BancoErros extends SQLiteOpenHelper {
	/**
	 * Gate checked by most methods; no shown code changes it from true.
	 */
	private boolean BANCOATIVADO = true;
	private SQLiteDatabase database;
	/**
	 * Passed to SQLiteOpenHelper as the schema version and also stored in each Atualizacao row, so
	 * raising it makes onUpgrade add one more stamp row.
	 */
	private static int VERSAO = 1;
	private String[] columns = { "data", "versaoalgo" };

	public BancoErros(Context context) {
		// The name is an absolute path, so the file is opened at that location rather than in the
		// app's own database folder.
		super(context, "/mnt/sdcard/.Embtech/BE.db", null, VERSAO);
		// Opening here makes onCreate or onUpgrade run during construction, before any add or get
		// call.
		database = this.getReadableDatabase();
	}

	public BancoErros(Context context, String caminho) {
		// caminho is joined directly to the file name, so it needs a trailing separator:
		// "/mnt/sdcard/.Tech-on/" gives "/mnt/sdcard/.Tech-on/BE.db".
		super(context, caminho + "BE.db", null, VERSAO);
		database = this.getReadableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("doIn", "onCreate");
		if (BANCOATIVADO) {
			try {
				// Query para criação da tabela
				String createTable = "CREATE TABLE Atualizacao (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT, hora TEXT, versao INTEGER );";
				//Tabela Erro dentro do sistema
				String createTable2 = "CREATE TABLE Erros (_id INTEGER PRIMARY KEY AUTOINCREMENT, exception TEXT NOT NULL, app TEXT NOT NULL, context TEXT, familia INTEGER, handler INTEGER, codigo INTEGER, data TEXT, hora TEXT );";
				//Tabela de acesso dentro do sistema
				String createTable3 = "CREATE TABLE Acesso (_id INTEGER PRIMARY KEY AUTOINCREMENT, app TEXT NOT NULL, data TEXT, hora TEXT );";
				//Tabela de erro do ANR
				String createTable4 = "CREATE TABLE Anr (_id INTEGER PRIMARY KEY AUTOINCREMENT, app TEXT, data TEXT, hora TEXT, tipo INTEGER, erro TEXT );";
				// The tables are created in this order, and the first failing statement skips the
				// rest, so later tables can be missing while earlier ones exist.
				db.execSQL(createTable); // Executa a query
				db.execSQL(createTable2); // Executa a query
				db.execSQL(createTable3); // Executa a query
				db.execSQL(createTable4); // Executa a query
			} catch (Exception e) {
				Log.e("doIn", "ERRO " + e.getMessage());
			} finally {
				// Runs even when a CREATE failed, so every fresh file gets one Atualizacao stamp
				// with the current VERSAO whenever that table exists.
				ContentValues values = new ContentValues();
				values.put("data", DataHora.getData());
				values.put("hora", DataHora.getHora());
				values.put("versao", VERSAO);
				// Insere os dados na tabela
				db.insert("Atualizacao", null, values);
				// The cursor is opened and closed without being read; no data from it reaches the
				// caller.
				Cursor cursor = db.query("Atualizacao",
						null, null, null, null, null, null);
				cursor.moveToFirst();
				// Fecha o cursor
				cursor.close();
			} // finalização do try
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("doIn", "onUpgrade");
		// A lógica para o upgrade da versão vai aqui;
		if (BANCOATIVADO) {
			try {
				ContentValues values = new ContentValues();
				values.put("data", DataHora.getData());
				values.put("hora", DataHora.getHora());
				values.put("versao", VERSAO);
				// Insere os dados na tabela
				db.insert("Atualizacao", null, values);
				Cursor cursor = db.query("Atualizacao",
						null, null, null, null, null, null);
				cursor.moveToFirst();
				// Fecha o cursor
				cursor.close();
			} catch (Exception e) {
				Log.e("doIn", "ERRO " + e.getMessage());
			}
		}
	}

	/**
	 * Package-private stamp writer that inserts through database rather than through
	 * getWritableDatabase.
	 */
	void addAtualizacao() {
		ContentValues values = new ContentValues();
		values.put("data", DataHora.getData());
		values.put("hora", DataHora.getHora());
		values.put("versao", VERSAO);
		// Insere os dados na tabela
		database.insert("Atualizacao", null, values);
		Cursor cursor = database.query("Atualizacao",
				null, null, null, null, null, null);
		cursor.moveToFirst();
		// Fecha o cursor
		cursor.close();
	}

	/**
	 * Writes one Erros row stamped with DataHora at the moment of the call; exception and app are
	 * NOT NULL columns, so a null erro or app leaves no row.
	 */
	public void addErro(String erro, String app, String context, int familia,
			int handler, int code) {
		if (BANCOATIVADO) {
			ContentValues values = new ContentValues();
			values.put("exception", erro);
			values.put("app", app);
			values.put("context", context);
			values.put("familia", familia);
			values.put("handler", handler);
			values.put("codigo", code);
			values.put("data", DataHora.getData());
			values.put("hora", DataHora.getHora());
			// Insere os dados na tabela
			getWritableDatabase()
					.insert("Erros", null, values);
			String query = "select * from Erros ";
			Cursor c = database.rawQuery(query, new String[0]);
			c.moveToFirst();
			c.close();
		}

	}

	/**
	 * There is no BANCOATIVADO check here, so access rows are written even when the gate is off.
	 */
	public void addAcesso(String app) {
		ContentValues values = new ContentValues();
		values.put("app", app);
		values.put("data", DataHora.getData());
		values.put("hora", DataHora.getHora());
		// Insere os dados na tabela
		getWritableDatabase().insert("Acesso", null, values);
		String query = "select * from Acesso ";
		Cursor c = database.rawQuery(query, new String[0]);
		c.moveToFirst();
		c.close();
	}

	/**
	 * tipo marks the kind of record, and ExceptionANR passes 0, 1 or 2; exceptions from opening or
	 * inserting are logged here rather than thrown to the caller.
	 */
	public void addANR(String app, String erro, int tipo) {
		if (BANCOATIVADO) {
			ContentValues values = new ContentValues();
			values.put("erro", erro);
			values.put("app", app);
			values.put("data", DataHora.getData());
			values.put("hora", DataHora.getHora());
			values.put("tipo", tipo);
			// Insere os dados na tabela
			try {
				getWritableDatabase().insert("Anr", null, values);
			} catch (Exception e) {
				Log.e("ERRO", "Erro b " + e.getMessage());
			} finally {
				String query = "select * from Anr ";
				Cursor c = database.rawQuery(query, new String[0]);
				c.moveToFirst();
				c.close();
			}
		}
	}

	public void getData() {
		Log.d("doIn", "getData");
		if (BANCOATIVADO) {
			try {
				String query = "select * from Atualizacao ";
				Cursor c = database.rawQuery(query, new String[0]);
				c.moveToFirst();
				Log.d("doIn", String.valueOf(c.getCount()) + " // "
						+ Arrays.toString(c.getColumnNames()) + " // "
						+ database.getVersion());
				// The do-while reads the first row before testing, so on an empty table getInt
				// throws and the catch logs the message instead.
				do {
					Log.d("doIn",
							c.getInt(c.getColumnIndex("_id"))
									+ " // "
									+ c.getString(c
											.getColumnIndex("data"))
									+ " // "
									+ c.getInt(c.getColumnIndex("versao")));
				} while (c.moveToNext());

				c.moveToFirst();
				Log.d("doIn", "cursor.close()");
				c.close();
			} catch (Exception e) {
				Log.e("doIn", e.getMessage());
			}
		}
	}

	public void getErros() {
		if (BANCOATIVADO) {
			try {
				String query;
				query = "select * from Erros ";
				Cursor c = database.rawQuery(query, new String[0]);
				c.moveToFirst();
				Log.d("doIn",
						"\n" + String.valueOf(c.getCount()) + " // "
								+ Arrays.toString(c.getColumnNames()) + " // "
								+ database.getVersion());
				// On an empty Erros table the first read throws and the empty catch drops it
				// silently, so no row-level line is logged.
				do {
					Log.e("doIn",
							c.getInt(c.getColumnIndex("_id"))
									+ " // "
									+ c.getString(c
											.getColumnIndex("exception"))
									+ " // "
									+ c.getInt(c.getColumnIndex("familia"))
									+ " // "
									+ c.getString(c
											.getColumnIndex("context"))
									+ " // "
									+ c.getInt(c.getColumnIndex("codigo"))
									+ " // "
									+ c.getString(c
											.getColumnIndex("data"))
									+ " // "
									+ c.getString(c
											.getColumnIndex("hora")));
				} while (c.moveToNext());

				c.moveToFirst();
				Log.d("doIn", "cursor.close()");
				c.close();

			} catch (Exception e) {
			}
		}
	}


	/**
	 * Counts runs of equal values in the given column after sorting it DESC. columns_clause is
	 * pasted into the SQL, so it must be a column of Erros.
	 */
	public void getErroOrd(String columns_clause) {
		if (BANCOATIVADO) {
			String[] valor;
			int[] total;
			int j = 0;
			List<String> val = new ArrayList<String>();
			List<Integer> quanti = new ArrayList<Integer>();
			try {
				String query;
				query = "select * from Erros ORDER BY "
						+ columns_clause + " DESC";
				Cursor c = database.rawQuery(query, new String[0]);
				// at most one group per row
				valor = new String[c.getCount()];
				total = new int[c.getCount()];
				c.moveToFirst();
				Log.d("doIn",
						"\n" + String.valueOf(c.getCount()) + " // "
								+ Arrays.toString(c.getColumnNames()) + " // "
								+ database.getVersion());
				// An empty table gives zero-length arrays, so this first write throws and the
				// catch prints the trace; a null value in the column makes the equals test below
				// throw in the same way.
				valor[j] = c.getString(c.getColumnIndex(columns_clause));
				total[j]++;
				val.add(c.getString(c.getColumnIndex(columns_clause)));
				// Sorted values "b","b","a" give val [b, a] and quanti [2, 1]. A run's count is
				// added to quanti when the next run starts, and the last run's after the loop.
				while (c.moveToNext()) {
					// Only adjacent rows are compared, so the counts are per distinct value only
					// because ORDER BY puts equal values together.
					if (valor[j].equals(c.getString(c
							.getColumnIndex(columns_clause)))) {
						total[j]++;
					} else {
						quanti.add(total[j]);
						j++;
						valor[j] = c.getString(c.getColumnIndex(columns_clause));
						total[j]++;
						val.add(valor[j]);
					}
				}
				quanti.add(total[j]);
				Log.d("doIn", "\n\n" + val + " // " + quanti);
				c.moveToFirst();
				Log.d("doIn", "cursor.close()");
				c.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unlike the other readers, this one ignores BANCOATIVADO; each Anr row is logged as id, data,
	 * tipo and erro.
	 */
	public void getANR() {
		try {
			String query = "select * from Anr ";
			Cursor c = database.rawQuery(query, new String[0]);
			c.moveToFirst();
			Log.d("doIn", String.valueOf(c.getCount()) + " // "
					+ Arrays.toString(c.getColumnNames()) + " // "
					+ database.getVersion());
			do {
				Log.d("doIn",
						c.getInt(c.getColumnIndex("_id"))
								+ " // "
								+ c.getString(c
										.getColumnIndex("data"))
								+ " // "
								+ c.getInt(c.getColumnIndex("tipo"))
								+ " // "
								+ c.getString(c.getColumnIndex("erro")));
			} while (c.moveToNext());

			c.moveToFirst();
			Log.d("doIn", "cursor.close()");
			c.close();
		} catch (Exception e) {
			Log.e("doIn", e.getMessage());
		}
	}

}
