/*
 * Exercises the TCP client and server services through their binders; Robolectric builds the
 * services, and they use real loopback sockets. The client test plays the remote side with
 * ServerSockets, waits on the getStatus() letters and collects each line the service broadcasts
 * locally under TCP_SERVICE as extra msg. The server test connects plain sockets, reads the
 * greeting and follows the static Mensagem and getDevices().
 */
package emb;

import static org.junit.Assert.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import br.tech.Host;

import emb.Modules.TCP.TCP_Interface;
import emb.Modules.TCP.TCP_Interface_Server;
import emb.Modules.TCP.TCP_Service;
import emb.Modules.TCP.TCP_Service_Server;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TcpTest {
	@Test
	public void clientBroadcastsEachLineItReceives() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		List<String> lines = new ArrayList<String>();
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				lines.add(intent.getStringExtra("msg"));
			}
		}, new IntentFilter("TCP_SERVICE"));
		List<Throwable> crashes = new ArrayList<Throwable>();
		// Exceptions on the services' own threads never reach JUnit, so they are collected here,
		// and the test asserts the list stays empty.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try (ServerSocket peer = new ServerSocket(0); ServerSocket other = new ServerSocket(0)) {
			// Accept gives up after 20 seconds, so a client that never connects fails the test
			// instead of hanging it.
			peer.setSoTimeout(20000);
			other.setSoTimeout(20000);
			TCP_Service service = Robolectric.buildService(TCP_Service.class).create().get();
			TCP_Interface tcp = ((TCP_Service.ServiceConexaoBinder) service.onBind(new Intent())).getInterfaceTCP();
			// disconnecting before any connection
			tcp.Desconnect();
			// The pause leaves time for a thread started by that Desconnect to fail before crashes
			// is checked.
			Thread.sleep(200);
			assertEquals(List.of(), crashes);
			// a connection that fails does not stop the next one
			tcp.Connect(context, "127.0.0.1", closedPort());
			// closedPort returns a port that nothing listens on, so this attempt is refused and
			// the status is expected to reach 'e'.
			Host.until(() -> tcp.getStatus() == 'e');
			tcp.Connect(context, "127.0.0.1", peer.getLocalPort());
			Socket socket = peer.accept();
			Host.until(() -> tcp.getStatus() == 'c');
			Thread.sleep(200);
			socket.getOutputStream().write("linha um\n".getBytes(StandardCharsets.UTF_8));
			Host.until(() -> lines.size() == 1);
			assertEquals(List.of("linha um"), lines);
			assertEquals("linha um", tcp.getReceive());
			// lines that arrive together
			socket.getOutputStream().write("linha dois\nlinha tres\n".getBytes(StandardCharsets.UTF_8));
			// Two lines in one write must still give two broadcasts, in order.
			Host.until(() -> lines.size() == 3);
			assertEquals(List.of("linha um", "linha dois", "linha tres"), lines);
			// connecting elsewhere while the receiver waits on the idle first peer
			tcp.Connect(context, "127.0.0.1", other.getLocalPort());
			// The first socket stays open and silent, yet the second peer's line must arrive, so
			// Connect must not stay blocked on the old receiver.
			Socket second = other.accept();
			Host.until(() -> tcp.getStatus() == 'c');
			second.getOutputStream().write("linha quatro\n".getBytes(StandardCharsets.UTF_8));
			Host.until(() -> lines.size() == 4);
			assertEquals("linha quatro", tcp.getReceive());
			tcp.Desconnect();
			Host.until(() -> tcp.getStatus() == 'd');
			assertEquals('d', tcp.getStatus());
			// the peer closing ends the receiver
			tcp.Connect(context, "127.0.0.1", peer.getLocalPort());
			Socket third = peer.accept();
			Host.until(() -> tcp.getStatus() == 'c');
			third.close();
			// Closing from the peer's side, without Desconnect, is expected to bring the status to
			// 'd' and add no line.
			Host.until(() -> tcp.getStatus() == 'd');
			assertEquals('d', tcp.getStatus());
			assertEquals(4, lines.size());
			socket.close();
			second.close();
		}
		assertEquals(List.of(), crashes);
	}

	private static int closedPort() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	/**
	 * Retries up to 100 times, 20 ms apart, about 2 seconds in all, since the server may not be
	 * listening yet when init returns.
	 */
	private static Socket connect(int port) throws Exception {
		for (int i = 0; i < 100; i++) {
			try {
				return new Socket("127.0.0.1", port);
			} catch (java.io.IOException e) {
				Thread.sleep(20);
			}
		}
		throw new AssertionError("no server on " + port);
	}

	@Test
	public void serverGreetsClientsAndKeepsTheLastLine() throws Exception {
		int port = closedPort();
		TCP_Service_Server service = Robolectric.buildService(TCP_Service_Server.class).create().get();
		TCP_Interface_Server server = ((TCP_Service_Server.ServiceConexaoBinder) service.onBind(new Intent()))
				.getInterfaceServerTCP();
		server.init(RuntimeEnvironment.getApplication(), port);
		Socket client = connect(port);
		// readUTF expects a two-byte length followed by modified UTF-8, the form that
		// DataOutputStream.writeUTF sends.
		assertEquals("Conectado", new DataInputStream(client.getInputStream()).readUTF());
		Socket second = connect(port);
		assertEquals("Conectado", new DataInputStream(second.getInputStream()).readUTF());
		// the first client's lines, sent together, are read from its own connection
		OutputStream out = client.getOutputStream();
		out.write("ola servidor\noutra linha\n".getBytes(StandardCharsets.UTF_8));
		// Mensagem holds only the latest line, so after two lines in one write it must equal the
		// second.
		Host.until(() -> TCP_Service_Server.Mensagem.equals("outra linha"));
		assertEquals("outra linha", TCP_Service_Server.Mensagem);
		second.getOutputStream().write("do segundo\n".getBytes(StandardCharsets.UTF_8));
		Host.until(() -> TCP_Service_Server.Mensagem.equals("do segundo"));
		assertEquals("do segundo", TCP_Service_Server.Mensagem);
		assertEquals(2, service.getDevices().size());
		// a client that leaves is let go
		second.close();
		Host.until(() -> service.getDevices().size() == 1);
		assertEquals(1, service.getDevices().size());
		// the service's end frees the port
		client.close();
		service.onDestroy();
		Thread.sleep(200);
		// Binding the same port again throws if the service left its listening socket open after
		// onDestroy.
		new ServerSocket(port).close();
	}
}
