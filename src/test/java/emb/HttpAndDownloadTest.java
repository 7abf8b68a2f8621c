/*
 * Tests Http's POST and GET helpers and Internet.download against an in-process HTTP server that
 * echoes each request on a free loopback port. Http results come back as local broadcasts with
 * action HTTP, which the receiver registered in setUp appends to http in arrival order; download
 * results come back as messages on a Messages handler. Each test sends a request, waits for the
 * list or handler to grow, then checks the newest entries.
 */
package emb;

import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import br.tech.Host;

import com.sun.net.httpserver.HttpServer;

import emb.Communication.Internet;
import emb.Modules.Http.Http;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpAndDownloadTest {
	private HttpServer server;
	private String base;
	/**
	 * Written by the broadcast receiver and read by the test thread, which always waits for the
	 * expected size first.
	 */
	private final List<Bundle> http = new ArrayList<Bundle>();

	@Before
	public void setUp() throws Exception {
		Host.device();
		// Port 0 lets the system pick a free port, which is read back into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] request = exchange.getRequestBody().readAllBytes();
			String path = exchange.getRequestURI().getPath();
			// The echo is method, path and body, e.g. "POST /post cd=Pocos+de+Caldas", so the
			// tests can check what the client sent.
			byte[] body = (exchange.getRequestMethod() + " " + path + " " + new String(request, StandardCharsets.UTF_8))
					.getBytes(StandardCharsets.UTF_8);
			// Paths ending in missing.txt get 404 with the same echo as their body, which download
			// is expected to treat as a failure.
			exchange.sendResponseHeaders(path.endsWith("missing.txt") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				http.add(intent.getExtras());
			}
		}, new IntentFilter("HTTP"));
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void postAndGetBroadcastTheBody() throws Exception {
		ArrayList<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("cd", "Pocos de Caldas"));
		Http.executeHttpPost(RuntimeEnvironment.getApplication(), base + "/post", form);
		Host.until(() -> http.size() == 1);
		// The form value is expected URL-encoded, with spaces as +, and followed by a line
		// separator after the echoed body.
		assertEquals("POST /post cd=Pocos+de+Caldas" + System.lineSeparator(), http.get(0).getString("resultado"));
		Http.executeHttpGet(RuntimeEnvironment.getApplication(), base + "/get");
		Host.until(() -> http.size() == 2);
		assertEquals("GET /get " + System.lineSeparator(), http.get(1).getString("resultado"));

		// two requests at once on the shared client
		Http.executeHttpGet(RuntimeEnvironment.getApplication(), base + "/um");
		Http.executeHttpGet(RuntimeEnvironment.getApplication(), base + "/dois");
		Host.until(() -> http.size() == 4);
		// The two answers may arrive in either order, so they are trimmed and sorted before
		// comparing.
		List<String> both = new ArrayList<String>();
		for (Bundle result : http.subList(2, http.size())) {
			both.add(result.getString("resultado").trim());
		}
		both.sort(null);
		assertEquals(List.of("GET /dois", "GET /um"), both);
	}

	@Test
	public void failuresBroadcastErro() throws Exception {
		// Nothing is expected to listen on port 1, so POST and GET both fail with a refused
		// connection.
		String closed = "http://127.0.0.1:1/nada";
		// one request at a time, as the shared client serves them
		Http.executeHttpPost(RuntimeEnvironment.getApplication(), closed, new ArrayList<NameValuePair>());
		Host.until(() -> http.size() == 1);
		Http.executeHttpGet(RuntimeEnvironment.getApplication(), closed);
		Host.until(() -> http.size() == 2);
		// A raw space makes the URL invalid, and that failure must also broadcast erro.
		Http.executeHttpGet(RuntimeEnvironment.getApplication(), "http://127.0.0.1/com espaço");
		Host.until(() -> http.size() == 3);
		assertEquals(3, http.size());
		for (Bundle result : http) {
			assertEquals("erro", result.getString("resultado"));
			assertNotNull(result.getString("erro"));
		}
	}

	@Test
	public void downloadSavesUnderExternalStorage() throws Exception {
		new File("/mnt/sdcard/Download").mkdirs();
		Messages handler = new Messages();
		// The saved file is expected under the name taken from the URL, not the default name
		// passed in.
		new Internet().download(base + "/arquivos/nota.txt", "padrao.txt", "/Download/", handler);
		Host.until(() -> handler.got.size() == 1);
		assertEquals("GET /arquivos/nota.txt ", new String(Files.readAllBytes(new File("/mnt/sdcard/Download/nota.txt").toPath())));
		assertEquals(1, handler.of(9010, 8019).size());
		assertEquals(0, handler.got.get(0).arg2);

		new Internet().download(base + "/arquivos/missing.txt", "padrao.txt", "/Download/", handler);
		// The 404 gives two messages: first one with arg2 1 and an ERRO string, then one with arg2
		// 0.
		Host.until(() -> handler.got.size() == 3);
		assertEquals(1, handler.got.get(1).arg2);
		assertNotNull(handler.got.get(1).getData().getString("ERRO"));
		assertEquals(0, handler.got.get(2).arg2);
	}
}
