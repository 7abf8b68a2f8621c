/*
 * Stand-in for the app's two servers (downloads.example and horarios.example), run in-process
 * on 127.0.0.1 port 80. Both answers are computed from stubs/seed.txt:
 *   GET  /wp-content/plugins/downloads-manager/upload/horarios.db  the timetable file of one city
 *   POST /BusTime/consultalinha_vetor.php (form field cd)          that city's lines as JSON
 * It builds the SQLite file with the Android database classes, so it runs under Robolectric.
 */
package standin;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
	public static final String CITY = "Pocos de Caldas";
	public static final String DB_PATH = "/wp-content/plugins/downloads-manager/upload/horarios.db";
	public static final String QUERY_PATH = "/BusTime/consultalinha_vetor.php";

	private final List<String[]> rows = new ArrayList<String[]>();
	private HttpServer server;
	/** Requests served so far, as "METHOD path". */
	public final List<String> requests = new ArrayList<String>();

	public StandInServer(File seed) throws IOException {
		for (String line : Files.readAllLines(seed.toPath(), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				rows.add(line.split("\\|", -1));
			}
		}
	}

	public StandInServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext(DB_PATH, this::database);
		server.createContext(QUERY_PATH, this::query);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	private void database(HttpExchange exchange) throws IOException {
		record(exchange);
		// A network's latency: the app's other screens open the file as the download starts, and
		// one that opened it while it is being written would find it damaged.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		File file = File.createTempFile("horarios", ".db");
		file.delete();
		writeDatabase(file);
		byte[] body = Files.readAllBytes(file.toPath());
		file.delete();
		answer(exchange, "application/octet-stream", body);
	}

	/** Writes the timetable file of CITY, as the download hands it out, to the given path. */
	public void writeDatabase(File file) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE Linhas (Linha VARCHAR, Horarios VARCHAR, Favorito INTEGER,"
				+ " Feriados VARCHAR, Sabado VARCHAR, Notificacoes VARCHAR, Indice VARCHAR)");
		db.execSQL("CREATE TABLE Versao (versao INTEGER)");
		db.execSQL("INSERT INTO Versao (versao) VALUES (2)");
		for (String[] row : rows) {
			if (row[0].equals(CITY)) {
				ContentValues values = new ContentValues();
				values.put("Indice", row[1]);
				values.put("Linha", row[2]);
				values.put("Favorito", Integer.parseInt(row[3]));
				values.put("Horarios", row[4]);
				values.put("Sabado", row[5]);
				values.put("Feriados", row[6]);
				values.put("Notificacoes", row[7]);
				db.insert("Linhas", null, values);
			}
		}
		db.setVersion(2);
		db.close();
	}

	private void query(HttpExchange exchange) throws IOException {
		record(exchange);
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String city = null;
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2 && kv[0].equals("cd")) {
				city = URLDecoder.decode(kv[1], "UTF-8");
			}
		}
		JSONArray products = new JSONArray();
		try {
			for (String[] row : rows) {
				if (row[0].equals(city)) {
					products.put(new JSONObject().put("index", row[1]).put("linha", row[2])
							.put("segsex", row[4]).put("sab", row[5]).put("dom", row[6])
							.put("notificacao", row[7]).put("cidade", row[0]));
				}
			}
			answer(exchange, "application/json",
					new JSONObject().put("products", products).toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private synchronized void record(HttpExchange exchange) {
		requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
	}

	private static void answer(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
