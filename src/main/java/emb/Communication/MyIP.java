/*
 * A thread that finds the device's own IPv4 address. It walks the network interfaces in
 * enumeration order and takes the first non-loopback IPv4 address of each one. The first address
 * found is posted as a Familia.TCP / Arg1.mIP message with "Ip". Errors post Arg1.ERRO with code 1
 * when listing interfaces fails or code 2 when sending fails. If no interface has such an address,
 * nothing is sent.
 */
package emb.Communication;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import emb.Profile.Arg1;
import emb.Profile.Familia;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class MyIP extends Thread{
	
	private String TAG = "MyIP";
	private String host = null;
	private String name = null;
	private String NOIP = "0.0.0.0";
	private Message msg;
	private Handler handler;
	
	public MyIP(Handler h) {
		this.handler = h;
	}
	
	
	@Override
	public void run() {
		
	
	super.run();
	
	try {
	    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	        NetworkInterface ni = en.nextElement();
	        
	        name = ni.getName();
	        host = getInterfaceFirstIp(ni); // returns first IPv4 found on interface, NOIP if none
	      
	        Log.d(TAG, "Name : " + name + "/ IP : " + host);
	        	
	        // This is a reference comparison. It detects "none found" because getInterfaceFirstIp
	        // returns this same NOIP object in that case, while real addresses are new strings.
	        if(host != NOIP) {
	        	send();
	        	break;
	        }
	    	
	    }
	} catch (SocketException e) {
		erro(1, e.getMessage());
		e.printStackTrace();
	}
	
	}
	
	
	// ******************************************
	// Recupera IP do Aparelho
	// ******************************************
	private String getInterfaceFirstIp (NetworkInterface ni) {
	    // Loopback and IPv6 addresses are skipped, and the first remaining address is returned in
	    // dotted form. A null interface or one with no such address gives NOIP.
	    if (ni != null) {
	        for (Enumeration<InetAddress> nis = ni.getInetAddresses(); nis.hasMoreElements();) {
	            InetAddress ia = nis.nextElement();
	            if (!ia.isLoopbackAddress()) {
	                if (ia instanceof Inet6Address) {
	                    Log.i("doIn", "IPv6 detected and not supported yet!");
	                    continue;
	                }
	                return ia.getHostAddress();
	            }
	        }
	    }
	    return NOIP;
	}
	
	/**
	 * Posts the address currently in host. A failure while sending is reported through erro with
	 * code 2.
	 */
	private void send(){
		
		try {
			Log.d(TAG,host);
			msg = new Message();
			msg.what = Familia.TCP;
			msg.arg1 = Arg1.mIP;
			Bundle bundle = new Bundle();
			bundle.putString("Ip", host);
			msg.setData(bundle);
			handler.sendMessage(msg);
		} catch (Exception e) {
			
			erro(2, e.getMessage());
		}
	}
	
	/**
	 * Posts ERRO with arg2 = code and a bundle holding "Context" = "MyIP" and "Erro". Any
	 * exception here is only logged.
	 */
	private void erro(int codigo, String e){
		
		try {
			Log.e(TAG, e + "//" +  codigo);
			msg = new Message();
			msg.what = Familia.TCP;
			msg.arg1 = Arg1.ERRO;
			msg.arg2 = codigo;
			
			Bundle bundle = new Bundle();
			bundle.putString("Context", "MyIP");
			bundle.putString("Erro", e);
			msg.setData(bundle);
			handler.sendMessage(msg);
		
		
		} catch (Exception er) {
			Log.e(TAG, "ERRO " + er.getMessage());
		}
		
		
	}

}
