/*
 * Runs a bound Android service that serves TCP on the port given to init. An accept thread adds
 * each client socket to a synchronized list, greets the client with writeUTF and starts a
 * per-client listener thread. Each listener reads text lines into the static Mensagem; when the
 * stream ends or fails, it removes its socket from the list and closes it. A side thread per
 * client logs the list every 1.5 seconds. status_servidor is 'w' while in accept, 'e' after a
 * failed accept and 'd' once the loop stops. onDestroy closes the ServerSocket, which makes accept
 * throw and ends the loop.
 */
package emb.Modules.TCP;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import emb.Logs.Elog;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TCP_Service_Server extends Service implements TCP_Interface_Server {

	private ServerSocket	   	serverSocket;
	private List<Socket>		socket_list;
	private Socket				socket;
	public static char			status_servidor = 'd';
	private DataOutputStream	output;
	private DataInputStream		input;
	private IBinder				serverConnection = new ServiceConexaoBinder();
	public static String 		CATEGORIA = "TCPSERVERSERVICE";
	/**
	 * port is overwritten by _ConectTCP's constructor; devices_conects goes up when a listener is
	 * built and down in remove.
	 */
	public static int			port = 8081, devices_conects = 0;
	/**
	 * Static and shared by all listeners; when one monitor thread clears it, every listener loop
	 * stops after its current read.
	 */
	private static boolean		receiveTCP = true;
	public Context				context;
	private static boolean	 conexao = true;
	private StringBuilder ms;
	public static String Mensagem = "";


	@Override
	public IBinder onBind(Intent arg0) {
		return serverConnection;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if(serverSocket != null) serverSocket.close();
		} catch (Exception e) { Elog.e(CATEGORIA, "onDestroy ("+e.getMessage()+")"); }
	}
	@Override
	public void init(Context c, int PORT) {
		context = c;
		new _ConectTCP(PORT).start();
	}

	public class ServiceConexaoBinder extends Binder {
		public TCP_Interface_Server getInterfaceServerTCP() {
			return TCP_Service_Server.this;
		}
	}

	/**
	 * Returns the live list, which is null until the accept thread creates it; iteration must be
	 * done inside synchronized on the list.
	 */
	public List<Socket> getDevices() {return socket_list;}
	/*---------------------------------------------------- CONNECT ----------------------------------------------------*/
	private class _ConectTCP extends Thread {
		public _ConectTCP(int PORT) {
			port = PORT;
		}
		public void run() {
			super.run();
			try {
				socket_list = Collections.synchronizedList(new ArrayList<Socket>());
				// Binding failures land in the outer catch and end the thread.
				serverSocket = new ServerSocket(port);
				Elog.d(CATEGORIA, "Start Listen Server TCP");
				while(conexao && !serverSocket.isClosed()) {
					try {
						status_servidor = 'w';
						// Blocks until a client arrives; socket, output and input then point at
						// the newest client only.
						socket = serverSocket.accept();
						Elog.d(CATEGORIA, "new client connected");
						socket_list.add(socket);
						output = new DataOutputStream(socket.getOutputStream());
						input = new DataInputStream(socket.getInputStream());
						// writeUTF sends a two-byte length followed by modified UTF-8, so clients
						// must decode that framing.
						output.writeUTF("Conectado");
						new _EscutandoTCP(socket).start();
						
					} catch (Exception e) { status_servidor = 'e'; Elog.e(CATEGORIA, "while error ("+e.getMessage()+")"); }
				}
				Elog.d(CATEGORIA, "Stop Listen Server TCP");
				status_servidor = 'd';
			} catch (Exception e) { Elog.e(CATEGORIA, "_ConnectTCP ("+e.getMessage()+")"); }
		}
	}
	/**
	 * Runs the same accept loop as _ConectTCP but stops only on conexao; serverSocket and
	 * socket_list must already exist.
	 */
	private class _Conexao extends Thread {
		public void run() {
			super.run();
			while(conexao) {
				try {
					status_servidor = 'w';
					socket = serverSocket.accept();
					socket_list.add(socket);
					output = new DataOutputStream(socket.getOutputStream());
					input = new DataInputStream(socket.getInputStream());
					output.writeUTF("Conectado");
					new _EscutandoTCP(socket).start();
				} catch (Exception e) { status_servidor = 'e'; }
			}
			status_servidor = 'd';
		}
	}
	/*---------------------------------------- ESCUTA CLIENTE ----------------------------------------*/
	private class _EscutandoTCP extends Thread {
		private Socket mSocket;
		BufferedReader buffer;
		public _EscutandoTCP(Socket socket) {
			mSocket = socket;
			devices_conects++;
			// logs the connected clients until this client's socket is closed
			new Thread() {
				public void run() {
					super.run();
					while(!mSocket.isClosed()) {
						try { Thread.sleep(1500); } catch (InterruptedException e) { e.printStackTrace(); }
						// The lock is needed because iterating a synchronizedList is not atomic.
						synchronized(socket_list) {
						for(int i = 0; i < socket_list.size(); i++) {
							Elog.d("Speech",  i +" "+ socket_list.get(i).getInetAddress().getHostAddress()+" // "+socket_list.get(i).isConnected());
							if(!socket_list.get(i).isConnected()) {
								receiveTCP = false;
							}
						}
						}
					}
				}
			}.start();
		}
		@Override
		public void run() {
			super.run();
			Elog.d(CATEGORIA, "monitoring clients");
			ms = new StringBuilder();
			while(receiveTCP) {
				try {
					// one reader per client, kept for the whole connection
					if(buffer == null)
						buffer = new BufferedReader(new InputStreamReader(mSocket.getInputStream()), 8192);
					String linha = buffer.readLine();
					if(linha == null) {
						break; // the client closed the connection
					}
					// The builder is replaced after each line, so Mensagem always holds just the
					// latest line, e.g. "abc".
					ms.append(linha);
					Mensagem = ms.toString();
					Elog.d(CATEGORIA, "\nMENSAGEM RECEBIDA :\n"+Mensagem);
					Elog.d(CATEGORIA, "\n-----------------##---------------");
					ms = new StringBuilder();
				} catch (Exception e) { Elog.e(CATEGORIA, "_EscutandoTCP : "+e.getMessage()); break; }
			}
			Elog.d(CATEGORIA, "end monitoring clients");
			// Reached on every exit path: end of stream, an exception, or the cleared static flag.
			remove();
		}
		/**
		 * Matches this client's socket by identity, removes it from the list and closes it;
		 * returns true if the close succeeds and false if anything throws.
		 */
		public boolean remove() {
			devices_conects--;
			boolean result = false;
			try {
				synchronized(socket_list) {
				for(int i = 0; i < socket_list.size(); i++) {
					if(socket_list.get(i) == mSocket) {
						socket_list.remove(i);
					}
				}
				}
				mSocket.close();
				return true;
			} catch (Exception e) {}
			return result;
		}
	}
}
