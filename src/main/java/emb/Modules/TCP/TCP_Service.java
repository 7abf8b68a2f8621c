/*
 * Runs a bound Android service that holds one outgoing TCP client connection and relays each
 * received text line to local broadcast listeners. Connect starts a thread that closes any
 * previous socket, then polls the shared status char until the previous receiver has finished. It
 * then opens the socket and streams and starts a line-reading receiver thread. Desconnect closes
 * everything from another thread. The status char is 'w' while opening, 'c' once the streams
 * exist, 'e' after a failed open and 'd' when a receiver ends or on bind. The volatile receiveTcp
 * flag stops the reader loops.
 */
package emb.Modules.TCP;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import emb.Logs.Elog;
import emb.Profile.Arg1;
import emb.Profile.Familia;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Arrays;

public class TCP_Service extends Service implements TCP_Interface {

	private Socket			socket;
	private ReceiveTCP		receive_TCP;
	private volatile char	status = 'e';
	private DataOutputStream	output;
	private DataInputStream	input;
	protected Handler		handler;
	private Bundle			bundle = new Bundle();
	/**
	 * Returned by onBind; a client casts it to ServiceConexaoBinder and calls getInterfaceTCP to
	 * reach this service.
	 */
	private IBinder			conexaoService = new ServiceConexaoBinder();
	private String			MensagemRecebida = "";
	private static String CATEGORIA        = "TCPSERVICE";
	/**
	 * Static, so the last target passed to Connect is shared by every instance of the service.
	 */
	public static String		localHost = "0.0.0.0";
	public static int		port = 8080;
	public Context				 context = null;
	private long tempoGasto = 0;
	private volatile boolean receiveTcp = true;

	public class ServiceConexaoBinder extends Binder {
		public TCP_Interface getInterfaceTCP() {
			return TCP_Service.this;
		}
	}
	@Override
	public IBinder onBind(Intent arg0) {
		// Setting 'd' here lets the wait loop in ConectTCP pass at once on the first connect.
		status = 'd';
		return conexaoService;
	}
	@Override
	public void Connect(Context c, String IP, int PORT) {
		localHost = IP;
		port = PORT;
		// The context must be set before the thread starts, because the receiver passes it to
		// LocalBroadcastManager for every line.
		context = c;
		Elog.d(CATEGORIA, "Connect ("+localHost+"//"+port+")");
		// Returns at once; the outcome shows only through getStatus, for example 'c' on success or
		// 'e' on failure.
		new ConectTCP(IP, PORT).start();
	}
	@Override
	public void Desconnect() {
		Elog.d(CATEGORIA, "Desconnect ("+localHost+"//"+port+")");
		// Status is not changed here; it becomes 'd' only when the receiver loop exits after its
		// read fails on the closed socket.
		new DesconectarTCP().start();
	}
	@Override
	public Socket getSocket() {
		Elog.d(CATEGORIA, "getSocket ");
		return socket;
	}
	@Override
	public char getStatus() {
		Elog.d(CATEGORIA, "getStatus ");
		return status;
	}
	@Override
	public void setHandler(Handler handler) {
		Elog.d(CATEGORIA, "setHandler ");
		this.handler=handler;
	}
	/*-------------------------- Conectar ------------------------*/
	private class ConectTCP extends Thread {
		private String LocalHost = "0.0.0.0";
		private int LocalPort = 8080;
		public ConectTCP(String IP, int PORT) {
			Elog.d(CATEGORIA, "ConectTCP ");
			LocalHost = IP;
			LocalPort = PORT;
		}
		@Override
		public void run() {
			super.run();
			Elog.d(CATEGORIA, "ConectTCP run()");
			// The flag is cleared before the close, so the old receiver leaves its loop after the
			// resulting read exception instead of retrying.
			receiveTcp = false;
			// closing the previous socket ends a receiver that is blocked reading it
			try {
				if(socket != null) socket.close();
			} catch (IOException e) { Elog.e(CATEGORIA, "run() "+e.getMessage()); }
			Elog.d(CATEGORIA, "ConectTCP "+status);
			// wait until the previous receiver has finished, unless the previous connect failed
			while(status!='d' && status!='e') {
				try {
					Elog.d(CATEGORIA, "ConectTCP while "+status);
					Thread.sleep(200);
				} catch (InterruptedException e) { Elog.e(CATEGORIA, "run() "+e.getMessage()); e.printStackTrace();	}
			}
			status = 'w';
			try {
				// The Socket constructor blocks until it connects or fails, which is why this runs
				// off the main thread; status stays 'w' meanwhile.
				socket		= new Socket(LocalHost, LocalPort);
				output		= new DataOutputStream(socket.getOutputStream());
				input		= new DataInputStream(socket.getInputStream());
				// 'c' is written before the receiver starts, so the receiver's final 'd' is always
				// the later write.
				status		= 'c';
				receive_TCP	= new ReceiveTCP();
				receive_TCP.start();
			} catch (IOException e) {Elog.e(CATEGORIA, "run()1 "+e.getMessage()); e.printStackTrace(); status = 'e';}
			Elog.d(CATEGORIA, "ConectTCP run() end");
		}
	}
	/*-------------------------- Desconectar ------------------------*/
	private class DesconectarTCP extends Thread {
		@Override
		public void run() {
			super.run();
			Elog.d(CATEGORIA, "DesconectarTCP close");
			bundle.putInt("what", Familia.TCP);
			bundle.putInt("arg1", Arg1.DESCONECTADO);
			bundle.putChar("status", status);
			receiveTcp = false;
			try {
				// Covers a Desconnect before any successful connect, when socket is still null.
				if(socket != null) {
					output.close();
					input.close();
					socket.close();
				}
			} catch (IOException e1) {
				Elog.e(CATEGORIA, "ReceiveTCP close ERRO"+e1.getMessage());
				e1.printStackTrace();
			}
		}
	}
	/*-------------------------- Receber ------------------------*/
	private class ReceiveTCP extends Thread {
		private int mensagem = 0;
		Message msg;
		BufferedReader bufferedReader;
		public ReceiveTCP() {
		}
		@Override
		public void run() {
			super.run();
			int ERRO = 0;
			msg = new Message();
			receiveTcp = true;
			MensagemRecebida = "";
			String Temp = "";
			char[] palavra = new char[100000];
			Elog.d(CATEGORIA, "ReceiveTCP run");
			while(receiveTcp) {
				// A fresh Bundle on each pass keeps one line's extras out of the next broadcast.
				bundle = new Bundle();
				try {
					tempoGasto = System.currentTimeMillis();
					// The reader is created once per receiver and then reused, so bytes it has
					// buffered beyond one line are kept for the next readLine.
					if(bufferedReader == null)
						bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()), 8192);
					String recebida = bufferedReader.readLine();
					if(recebida == null) {
						break; // end of stream: the peer closed the connection
					}
					MensagemRecebida = recebida;
					Elog.d(CATEGORIA, "ReceiveTCP msg: "+MensagemRecebida);
					// This compares object references, not text, against Temp, the last string
					// broadcast.
					if(MensagemRecebida != Temp) {
						bundle.putString("msg", MensagemRecebida);
						LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("TCP_SERVICE").putExtras(bundle));
						Temp = MensagemRecebida;
					}
					long decorrido = System.currentTimeMillis()-tempoGasto;
					bundle.putLong("time", decorrido);
					// The elapsed time covers the blocking read plus the broadcast; for example,
					// 25 ms exceeds 10, so palavra is blanked.
					if(decorrido > 10) {
						Arrays.fill(palavra, ' ');
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					ERRO += 1;
					Elog.e(CATEGORIA, "ReceiveTCP ERRO("+ERRO+") :"+e1.getMessage());
					// ERRO is never reset, so the 101st exception caught by this receiver closes
					// the connection and ends the loop.
					if(ERRO > 100) {
						Elog.e(CATEGORIA, ERRO+"/"+socket.isConnected());
						close();
					}
				}
			}
			Elog.d(CATEGORIA, "ReceiveTCP run end");
			// Written last, this tells a waiting ConectTCP that this receiver is gone.
			status = 'd';
		}
		public void close() {
			Elog.d(CATEGORIA, "ReceiveTCP close");
			bundle.putInt("what", Familia.TCP);
			bundle.putInt("arg1", Arg1.DESCONECTADO);
			bundle.putChar("status", status);
			receiveTcp = false;
			try {
				output.close();
				input.close();
				socket.close();
			} catch (IOException e1) {
				Elog.e(CATEGORIA, "ReceiveTCP close ERRO"+e1.getMessage());
				e1.printStackTrace();
			}
			Elog.d(CATEGORIA, "ReceiveTCP close end");
		}
	}
	@Override
	public String getReceive() {
		// Holds the latest line; it is empty from the start of a receiver until its first line
		// arrives.
		return MensagemRecebida;
	}

	/**
	 * Reads one byte at a time, appends it to palavra and publishes the collected prefix as
	 * MensagemRecebida; Recebe does the broadcasting.
	 */
	private class ReceiveServer extends Thread {
		private Message msg;
		private int mensagem = 0, index = 0;
		private int[] buff = new int[1000000];
		private int indexs = 0;
		public ReceiveServer() {

		}
		public void run() {
			super.run();
			int ERRO = 0;
			msg = new Message();
			receiveTcp = true;
			MensagemRecebida = "";
			char[] palavra = new char[100000];
			String[] ms = new String[100000];
			new Recebe().start();
			while(receiveTcp) {
				try {
					tempoGasto = System.currentTimeMillis();
					mensagem = input.read();
					long tempo = System.currentTimeMillis() - tempoGasto;
					Log.d("TCP", "Tempo : "+tempo);
					// A gap of more than 10 ms before a byte starts a new message; for example, a
					// byte arriving after 50 ms is written at index 0.
					if(tempo > 10) {
						Arrays.fill(palavra, ' ');
						index = 0;
					}
				} catch (IOException e1) {
					e1.printStackTrace();
					ERRO += 1;
					if(ERRO > 100) {
						close();
						Log.d("TCP", ERRO+"/"+socket.isConnected());
					}
					Log.d("TCP", "Erro input "+e1.getMessage());
				}
				if(mensagem == 42) {// 42 = '*', starts a new message
					index = 0;
				}
				buff[index] = mensagem;
				MensagemRecebida = "";
					// Past 100000 characters, collection restarts at 0 and later prefixes go to
					// the next ms slot.
					if(index > 100000) {
						index = 0;
						indexs++;
						Arrays.fill(palavra, ' ');
					}
					palavra[index] = (char) mensagem;
					index++;
					MensagemRecebida = String.valueOf(palavra);
					// The cut keeps only the collected characters; after '*' then 'A', index is 2
					// and the result is "*A".
					MensagemRecebida = MensagemRecebida.substring(0, index);
					ms[indexs] = MensagemRecebida;
					Log.d("TCP", String.valueOf(ms));
					Log.d("TCP", "msg "+MensagemRecebida);
			}
			status = 'd';
		}
		public void close() {
			// Requires setHandler to have been called first.
			msg.what = 99999; handler.sendMessage(msg);
			receiveTcp = false;
			try {
				output.close();
				input.close();
				socket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}
	/**
	 * Polls every second and broadcasts MensagemRecebida when it is a different object than the
	 * last one sent and the current read began more than 20 ms earlier.
	 */
	private class Recebe extends Thread {
		public Recebe() {
			
		}
		public void run() {
			super.run();
			String Temp = null;
			while(receiveTcp) {
				long decorrido = System.currentTimeMillis()-tempoGasto;
					if(MensagemRecebida != Temp) {
						if(System.currentTimeMillis() > tempoGasto + 20) {
							bundle.putString("msg", MensagemRecebida);
							LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("TCP_SERVICE").putExtras(bundle));
							Temp = MensagemRecebida;
						}
					}
				try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
			}
		}
	}
}
