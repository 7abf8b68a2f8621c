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
	/** Stays connected: else the server's listener, which never ends, spins on the closed stream. */
	private static Socket client;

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
		try (ServerSocket peer = new ServerSocket(0)) {
			TCP_Service service = Robolectric.buildService(TCP_Service.class).create().get();
			TCP_Interface tcp = ((TCP_Service.ServiceConexaoBinder) service.onBind(new Intent())).getInterfaceTCP();
			tcp.Connect(context, "127.0.0.1", peer.getLocalPort());
			Socket socket = peer.accept();
			Host.until(() -> tcp.getStatus() == 'c');
			Thread.sleep(200);
			socket.getOutputStream().write("linha um\n".getBytes(StandardCharsets.UTF_8));
			Host.until(() -> lines.size() == 1);
			assertEquals(List.of("linha um"), lines);
			assertEquals("linha um", tcp.getReceive());
			tcp.Desconnect();
			Host.until(() -> tcp.getStatus() == 'd');
			assertEquals('d', tcp.getStatus());
			socket.close();
		}
	}

	@Test
	public void serverGreetsClientsAndKeepsTheLastLine() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		TCP_Service_Server service = Robolectric.buildService(TCP_Service_Server.class).create().get();
		TCP_Interface_Server server = ((TCP_Service_Server.ServiceConexaoBinder) service.onBind(new Intent()))
				.getInterfaceServerTCP();
		server.init(RuntimeEnvironment.getApplication(), port);
		client = null;
		for (int i = 0; i < 100 && client == null; i++) {
			try {
				client = new Socket("127.0.0.1", port);
			} catch (java.io.IOException e) {
				Thread.sleep(20);
			}
		}
		assertEquals("Conectado", new DataInputStream(client.getInputStream()).readUTF());
		OutputStream out = client.getOutputStream();
		out.write("ola servidor\n".getBytes(StandardCharsets.UTF_8));
		for (int i = 0; i < 100 && !TCP_Service_Server.Mensagem.equals("ola servidor"); i++) {
			Thread.sleep(20);
		}
		assertEquals("ola servidor", TCP_Service_Server.Mensagem);
		assertEquals(1, service.getDevices().size());
	}
}
