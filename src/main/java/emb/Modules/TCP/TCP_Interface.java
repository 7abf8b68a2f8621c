/*
 * Contract for a TCP client: connect to a host and port, take a Handler, and expose the socket,
 * received text and a status char.
 */
package emb.Modules.TCP;

import android.content.Context;
import android.os.Handler;

import java.net.Socket;

public interface TCP_Interface {
	
	void Connect(Context vcontext, String vhost, int vport);
	
	void setHandler(Handler vhandler);
	
	Socket getSocket();
	
	void Desconnect();
	
	String getReceive();
	
	char getStatus();
}
