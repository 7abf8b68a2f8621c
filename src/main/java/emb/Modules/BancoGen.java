/*
 * Generic SQLite helper whose schema is supplied by the caller as SQL strings. onCreate only keeps
 * the handle it receives, and the five-argument constructor then runs the first nextab statements
 * of tabelas on it. That happens only for a newly created file. insert, read and getCursor work on
 * any table the caller names.
 */
package emb.Modules;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import emb.Logs.Elog;

public class BancoGen extends SQLiteOpenHelper {
	private SQLiteDatabase database;
	/**
	 * Stays null unless onCreate ran during this instance's construction.
	 */
	private SQLiteDatabase db;
	private String[] tables;
	private int indexTables;
	private String CATEGORIA = "BancoGen";

	public BancoGen(Context context, String localdb, int versao) {
		super(context, localdb, null, versao);
		// This constructor runs no table statements, so a file created through it starts with no
		// tables.
		database = this.getReadableDatabase();
	}
	public BancoGen(Context context, String localdb, int versao,
			String[] tabelas, int nextab) {
		super(context, localdb, null, versao);
		database = this.getReadableDatabase();
		tables = tabelas;
		indexTables = nextab;
		Elog.i(CATEGORIA, "BancoGen tables ("+indexTables+")");
		// db is only set when onCreate ran for a newly created database
		if (db != null) {
			// tabelas must hold at least nextab statements; a nextab of 0 creates nothing.
			for (int i = 0; i < indexTables; i++) {
				Elog.i(CATEGORIA, "onCreate for("+i+") table");
				db.execSQL(tables[i]);
			}
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Elog.i(CATEGORIA, "onCreate");
		this.db = db;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public void insert(String tabela, ContentValues cv){
		getWritableDatabase().insert(tabela, null, cv);//insere os dados em uma tabela
		// tabela is pasted into the SQL, so it must be a plain table name.
		String query = "select * from " + tabela + " ";
		Cursor c = database.rawQuery(query, new String[0]);
		c.moveToFirst();
		c.close();
	}

	public void read(String tabela) {
		// The loop only steps through all rows without reading any of them.
		String query = "select * from " + tabela + " ";
		Cursor c = database.rawQuery(query, new String[0]);
		c.moveToFirst();
		while (c.moveToNext());
		
		c.moveToFirst();
		c.close();
	}
	
	public Cursor getCursor(String TABLE,String[] columns, String column, Object linha,String ORDER) {
		// String.valueOf turns 7 into "7" and null into "null", and that text is bound as the
		// single ? argument, giving column = value.
		String idd = String.valueOf(linha);
		String[] id = { idd };  // array de String contendo o id
	    // The caller receives the open cursor and must close it.
	    return database.query(TABLE, columns, column+ "=?", id, null, null,ORDER);
		}
}
