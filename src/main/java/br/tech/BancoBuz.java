/*
 * Keeps bus line timetables in an SQLite file at a fixed path, which the constructor opens right
 * away and brings up to schema version 3. Row data is given back in two ways: single lookups fill
 * a Bundle, while list queries send one Handler message per row and then a closing message. The
 * list methods store the caller's Handler and the latest Message in shared fields, and each call
 * overwrites them. Failures are logged and sent to the analytics tracker, not thrown, except in
 * the Buz-table lookups.
 */
package br.tech;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import emb.Logs.Elog;
import emb.Profile.Arg1;
import emb.Profile.Familia;

public class BancoBuz extends SQLiteOpenHelper {
	/**
	 * Schema version handed to SQLiteOpenHelper. If it is raised, add a matching "oldVersion < n"
	 * block in onUpgrade so older files get the new columns.
	 */
	private static int VERSAO = 3;
	private SQLiteDatabase database;
	private EasyTracker tracker;

	protected Message msg;
	protected Handler handler;

	/**
	 * Projection used by the Linhas lookups. It does not include Cidade, so no lookup here reads
	 * that column back.
	 */
	private String[] columns = { "Linha", "Horarios", "Favorito", "Feriados",
			"Sabado", "Notificacoes", "Indice" };

	private String CATEGORIA = "BancoBuz";

	public BancoBuz(Context context, EasyTracker trac) {
		super(context, "/mnt/sdcard/.Tech-on/horarios.db", null, VERSAO);
		Elog.d(CATEGORIA, "BancoBuz");
		tracker = trac;
		// Opening the database here runs onCreate or onUpgrade during construction, so the read
		// methods can use this handle without opening it again.
		database = getReadableDatabase();

	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		Elog.d(CATEGORIA, "onCreate");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion,
			int VersaoAtual) {
		Elog.d(CATEGORIA, "onUpgrade");
		// The checks are separate ifs, not else-ifs, so a version-1 file gets all three columns,
		// while a version-2 file gets only Cidade.
		if (oldVersion < 2) {
			// Each step has its own try, so if one ALTER fails (for example, because the column
			// already exists), it is logged and the next step still runs.
			try {
				db.execSQL("ALTER TABLE Linhas ADD COLUMN Notificacoes VARCHAR");
				db.execSQL("ALTER TABLE Linhas ADD COLUMN Indice VARCHAR");
			} catch (Exception e) {
				Elog.e(CATEGORIA, e.getMessage());
			}
		}
		if (oldVersion < 3) {
			try {
				db.execSQL("ALTER TABLE Linhas ADD COLUMN Cidade VARCHAR");
			} catch (Exception e) {
				Elog.e(CATEGORIA, e.getMessage());
			}
		}
	}

	/**
	 * Ignores all its arguments and always returns "OK" without writing anything.
	 */
	public String insert(String zona, String rua, String linha, String sentido) {
		return "OK";
	}

	public String insertLinha(String index, String nome_linha,
			String horarios, String sab, String dom, String notifica,
			String cidade) {
		try {
			ContentValues values = new ContentValues();
			values.put("Indice", index);
			values.put("Linha", nome_linha);
			values.put("Horarios", horarios);
			values.put("Sabado", sab);
			values.put("Feriados", dom);
			values.put("Notificacoes", notifica);
			values.put("Cidade", cidade);

			// The method returns "OK" once the row is stored, and "erro" when it is not.
			if (getWritableDatabase().insert("Linhas", null, values) == -1) {
				return "erro";
			}
		} catch (Exception e) {
			return "erro";
		}
		return "OK";
	}

	/**
	 * Ignores all its arguments and always returns 0 without touching the database.
	 */
	public int update(String zona, String rua, String linha, String sentido) {
		
		return 0;
	}

	/**
	 * Updates the row whose Indice matches index and returns the number of rows changed. An
	 * exception is swallowed and gives 0, the same result as no match.
	 */
	public int updateLinhas(String index, String nome_linha,
			String horarios, String sab, String dom, String notifica,
			String cidade) {
		int ret = 0;
		try {
			ContentValues values = new ContentValues();
			values.put("Indice", index);
			values.put("Linha", nome_linha);
			values.put("Horarios", horarios);
			values.put("Sabado", sab);
			values.put("Feriados", dom);
			values.put("Notificacoes", notifica);
			values.put("Cidade", cidade);
			ret = getWritableDatabase().update("Linhas", values,
					"Indice=?", new String[] { index });

		} catch (Exception e) {

		}
		return ret;
	}

	/**
	 * Finds the row by its current name linha_atual instead of by Indice, so a line can be renamed
	 * by passing the new name in nome_linha. Returns the number of rows changed, or 0 on an
	 * exception.
	 */
	public int updateLinhas(String index, String nome_linha,
			String horarios, String sab, String dom, String notifica,
			String linha_atual, String cidade) {
		int ret = 0;
		try {
			ContentValues values = new ContentValues();
			values.put("Indice", index);
			values.put("Linha", nome_linha);
			values.put("Horarios", horarios);
			values.put("Sabado", sab);
			values.put("Feriados", dom);
			values.put("Notificacoes", notifica);
			values.put("Cidade", cidade);
			ret = getWritableDatabase().update("Linhas", values,
					"Linha=?", new String[] { linha_atual });
		} catch (Exception e) {

		}
		return ret;
	}

	public Bundle getZona(String zona) {
		// Nothing catches errors here. When no row matches, moveToFirst returns false, and the
		// exception from the first getInt reaches the caller.
		Cursor cursor = database.query("Buz", new String[] { "Zona", "Rua", "Linha", "Horario" }, "Zona=?",
				new String[] { zona }, null, null, null);
		cursor.moveToFirst();
		Bundle bundle = new Bundle();
		bundle.putInt("Zona", cursor.getInt(cursor.getColumnIndex("Zona")));
		bundle.putInt("Rua", cursor.getInt(cursor.getColumnIndex("Rua")));
		bundle.putInt("Linha", cursor.getInt(cursor.getColumnIndex("Linha")));
		bundle.putInt("Horario", cursor.getInt(cursor.getColumnIndex("Horario")));
		cursor.close();
		return bundle;
	}

	public Bundle getRua(String rua) {
		Cursor cursor = database.query("Buz", new String[] { "Zona", "Rua", "Linha", "Horario" }, "Rua=?",
				new String[] { rua }, null, null, null);
		cursor.moveToFirst();
		Bundle bundle = new Bundle();
		bundle.putInt("Zona", cursor.getInt(cursor.getColumnIndex("Zona")));
		bundle.putInt("Rua", cursor.getInt(cursor.getColumnIndex("Rua")));
		bundle.putInt("Linha", cursor.getInt(cursor.getColumnIndex("Linha")));
		bundle.putInt("Horario", cursor.getInt(cursor.getColumnIndex("Horario")));
		cursor.close();
		return bundle;
	}

	/**
	 * Gives back only Horarios and Favorito. If the name matches no row, the first getString
	 * throws, the error is tracked, and the Bundle comes back empty.
	 */
	public Bundle getLinha(String nome) {
		Bundle bundle = new Bundle();
		String[] args = { String.valueOf(nome) };
		try {
			Cursor cursor = database.query("Linhas", columns, "Linha=?", args,
					null, null, null);
			cursor.moveToFirst();

			bundle.putString("Horarios",
					cursor.getString(cursor.getColumnIndex("Horarios")));
			Elog.i(CATEGORIA, "Linha " + cursor.getString(cursor.getColumnIndex("Linha")));
			bundle.putInt("Favorito",
					cursor.getInt(cursor.getColumnIndex("Favorito")));
			Elog.i(CATEGORIA, "Favorito " + cursor.getInt(cursor.getColumnIndex("Favorito")));
			cursor.close();

		} catch (Exception e) {
			Elog.d(CATEGORIA, "getLinha ERRO "+e.getMessage());
			tracker.send(MapBuilder
					.createEvent(CATEGORIA, "getLinha", e.getMessage(), null)
					.build());
		}

		return bundle;

	}

	/**
	 * Sends one message with arg2 = 1 for each Linhas row, then a closing message with arg2 = 2.
	 * If the table is empty, the first getString throws, so the error is tracked and no closing
	 * message is sent.
	 */
	public void getLinhas(Handler h) {
		handler = h;
		Cursor cursor;
		try {
			cursor = database.rawQuery("select * from Linhas ", new String[] {});
			cursor.moveToFirst();
			do {
				msg = new Message();
				Bundle bundle = new Bundle();
				msg.what = Familia.BANCO_DADOS;
				msg.arg1 = Arg1.BACKGROUND;
				msg.arg2 = 1;
				bundle.putString("Linha",
						cursor.getString(cursor.getColumnIndex("Linha")));
				bundle.putString("Horarios",
						cursor.getString(cursor.getColumnIndex("Horarios")));
				bundle.putString("Sabado",
						cursor.getString(cursor.getColumnIndex("Sabado")));
				bundle.putString("Feriados",
						cursor.getString(cursor.getColumnIndex("Feriados")));
				bundle.putString("Index",
						cursor.getString(cursor.getColumnIndex("Indice")));
				bundle.putInt("Favorito",
						cursor.getInt(cursor.getColumnIndex("Favorito")));
				msg.setData(bundle);
				handler.sendMessage(msg);
			} while (cursor.moveToNext());
			msg = new Message();
			msg.what = Familia.BANCO_DADOS;
			msg.arg1 = Arg1.BACKGROUND;
			msg.arg2 = 2;
			handler.sendMessage(msg);
			// The cursor is moved back to the first row just before it is closed, and nothing
			// reads from it after that.
			cursor.moveToFirst();
			cursor.close();
		} catch (Exception e) {
			Elog.d(CATEGORIA, "getLinhas Erro "+e.getMessage());
			tracker.send(MapBuilder
					.createEvent(CATEGORIA, "getLinhas", e.getMessage(), null).build());
		}
		
	}

	/**
	 * Sets Favorito to f on every row named Linha and returns the number of rows changed. On an
	 * exception the result is 0.
	 */
	public int putFavorito(String Linha, int f) {
		int retu = 0;
		try {
			ContentValues values1 = new ContentValues();
			values1.put("Linha", Linha);
			values1.put("Favorito",f);
			retu = getWritableDatabase().update("Linhas", values1, "Linha=?",
					new String[] {Linha});
			Elog.d(CATEGORIA, "favorito "+retu);
		} catch (Exception e) {
			Elog.e(CATEGORIA, "putFavorito Erro "+e.getMessage());
			tracker.send(MapBuilder
					.createEvent(CATEGORIA, "putFavorito", e.getMessage(), null).build());
			try {
				// This thread only builds a FAIL message in the shared msg field. It never passes
				// it to the handler.
				Thread th = new Thread() {
					@Override
					public void run() {
						super.run();
						msg = new Message();
						msg.what = Familia.BANCO_DADOS;
						msg.arg1 = Arg1.FAIL;
						msg.arg2 = 1;
					}
				};
				th.start();
			} catch (Exception e1) {
				Elog.e(CATEGORIA, "putFavorito Erro1 "+e1.getMessage());
				tracker.send(MapBuilder
						.createEvent(CATEGORIA, "putFavorito", "1 "+e.getMessage(), null).build());
			}
			retu = 0;
		} 

		return retu;
	}
	
	/**
	 * Sends arg2 = 3 for each row whose Favorito is 1, then a closing message with arg2 = 2. Any
	 * exception sends arg2 = 4 instead, and that includes the case of no favourites, where the
	 * first getString throws. Row messages already sent are not taken back.
	 */
	public void getFavoritos(Handler h) {
		handler = h;
		String[] args = { "1" };
		try {
			Cursor cursor = database.query("Linhas", columns, "Favorito=?", args,
					null, null, null);
			cursor.moveToFirst();
			do {
				msg = new Message();
				Bundle bundle = new Bundle();
				msg.what = Familia.BANCO_DADOS;
				msg.arg1 = Arg1.BACKGROUND;
				msg.arg2 = 3;
				bundle.putString("Linha",
						cursor.getString(cursor.getColumnIndex("Linha")));
				bundle.putString("Index",
						cursor.getString(cursor.getColumnIndex("Indice")));
				msg.setData(bundle);
				handler.sendMessage(msg);
				Elog.d(CATEGORIA, "Favorito "+cursor.getString(cursor.getColumnIndex("Linha")));
			} while (cursor.moveToNext());
			msg = new Message();
			msg.what = Familia.BANCO_DADOS;
			msg.arg1 = Arg1.BACKGROUND;
			msg.arg2 = 2;
			handler.sendMessage(msg);
			cursor.close();
		} catch (Exception e) {
			msg = new Message();
			msg.what = Familia.BANCO_DADOS;
			msg.arg1 = Arg1.BACKGROUND;
			// In this case the receiver gets arg2 = 4 in place of the closing message with arg2 =
			// 2.
			msg.arg2 = 4;
			handler.sendMessage(msg);
			Elog.d(CATEGORIA, "getFavoritos ERRO "+e.getMessage());
			tracker.send(MapBuilder
					.createEvent(CATEGORIA, "getFavoritos", e.getMessage(), null).build());

		}
	}

	/**
	 * Reads the versao column from the first row of the Versao table. The result stays -1 when the
	 * table is missing or empty, because the exception is caught before retu is assigned.
	 */
	public int getVersao() {
		int retu = -1;
		try { 
			 Cursor cursor = database.rawQuery("select * From Versao", new String[] {});
			 cursor.moveToFirst();
			 retu = cursor.getInt(cursor.getColumnIndex("versao"));	
			 cursor.close();
		} catch (Exception e) {
			Elog.d(CATEGORIA, "getVersao ERRO "+e.getMessage());
			tracker.send(MapBuilder
					.createEvent(CATEGORIA, "getVersao", e.getMessage(), null).build());
		}
		return retu;
	}

	/**
	 * getSem, getSab and getFer differ only in the column they read: Horarios, Sabado or Feriados.
	 * Each one puts its timetable under the same "Horarios" key, so the caller reads one key
	 * whatever the day type. Each also adds Notificacao and Favorito.
	 */
	public Bundle getSem(String nome) {
		Bundle bundle = new Bundle();
		String[] args = { String.valueOf(nome) };
		try {
			Cursor cursor = database.query("Linhas", columns, "Linha=?", args,
					null, null, null);
			cursor.moveToFirst();
			bundle.putString("Horarios",
					cursor.getString(cursor.getColumnIndex("Horarios")));
			Elog.i(CATEGORIA, "Linha " + cursor.getString(cursor.getColumnIndex("Linha")));
			bundle.putInt("Favorito",
					cursor.getInt(cursor.getColumnIndex("Favorito")));
			bundle.putString("Notificacao",
					cursor.getString(cursor.getColumnIndex("Notificacoes")));
			Elog.i(CATEGORIA, "Favorito " + cursor.getInt(cursor.getColumnIndex("Favorito")));
			cursor.close();
		} catch (Exception e) {
			// The error is tracked under the "getLinha" action, so failures from getSem, getSab
			// and getFer show up as getLinha events.
			Elog.d(CATEGORIA, "getLinha ERRO "+e.getMessage());
			tracker.send(MapBuilder
					.createEvent(CATEGORIA, "getLinha", e.getMessage(), null).build());
		}
		return bundle;

	}

	/**
	 * Same lookup as getSem, but the Sabado column is placed under the "Horarios" key.
	 */
	public Bundle getSab(String nome) {
		Bundle bundle = new Bundle();
		String[] args = { String.valueOf(nome) };
		try {
			Cursor cursor = database.query("Linhas", columns, "Linha=?", args,
					null, null, null);
			cursor.moveToFirst();
			bundle.putString("Horarios",
					cursor.getString(cursor.getColumnIndex("Sabado")));
			Elog.i(CATEGORIA, "Linha " + cursor.getString(cursor.getColumnIndex("Linha")));
			bundle.putInt("Favorito",
					cursor.getInt(cursor.getColumnIndex("Favorito")));
			bundle.putString("Notificacao",
					cursor.getString(cursor.getColumnIndex("Notificacoes")));
			Elog.i(CATEGORIA, "Favorito " + cursor.getInt(cursor.getColumnIndex("Favorito")));
			cursor.close();
		} catch (Exception e) {
			Elog.d(CATEGORIA, "getLinha ERRO "+e.getMessage());
			tracker.send(MapBuilder
					.createEvent(CATEGORIA, "getLinha", e.getMessage(), null).build());
		}
		return bundle;

	}

	/**
	 * Same lookup as getSem, but the Feriados column is placed under the "Horarios" key. With no
	 * matching row it returns an empty Bundle.
	 */
	public Bundle getFer(String nome) {
		Bundle bundle = new Bundle();
		String[] args = { String.valueOf(nome) };
		try {
			Cursor cursor = database.query("Linhas", columns, "Linha=?", args,
					null, null, null);
			cursor.moveToFirst();
			bundle.putString("Horarios",
					cursor.getString(cursor.getColumnIndex("Feriados")));
			Elog.i(CATEGORIA, "Linha " + cursor.getString(cursor.getColumnIndex("Linha")));
			bundle.putInt("Favorito",
					cursor.getInt(cursor.getColumnIndex("Favorito")));
			bundle.putString("Notificacao",
					cursor.getString(cursor.getColumnIndex("Notificacoes")));
			Elog.i(CATEGORIA, "Favorito " + cursor.getInt(cursor.getColumnIndex("Favorito")));
			cursor.close();
		} catch (Exception e) {
			Elog.d(CATEGORIA, "getLinha ERRO "+e.getMessage());
			tracker.send(MapBuilder
					.createEvent(CATEGORIA, "getLinha", e.getMessage(), null).build());
		}
		return bundle;
	}

}
