package emb.Modules.TCP;

import android.util.Log;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class IP {
	private static String TAG = "MyIP";
	/**
	 * Static, so both values persist between calls. If the enumeration is empty or throws, getIP
	 * returns the host left from an earlier call, or null on the first call.
	 */
	private static String name = null, host = null;
	private static String NOIP = "0.0.0.0";

	/**
	 * 
	 * @return pega o IP da interface ativa numa classe generica
	 */
	public static String getIP() {
		Enumeration<NetworkInterface> en;
		try {
			en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface ni = en.nextElement();
				name = ni.getName();
				host = getInterfaceFirstIp(ni);
				Log.d(TAG, "Name : " + name + "/ IP : " + host);
				if( host != NOIP ) break;				
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return host;
	}

	private static String getInterfaceFirstIp(NetworkInterface ni) {
		if (ni == null)
			return NOIP;
		Enumeration<InetAddress> nis = ni.getInetAddresses();
		InetAddress ia = null;
		while (nis.hasMoreElements()) {
			ia = nis.nextElement();
			if (!ia.isLoopbackAddress()) {
				if (ia instanceof Inet6Address) {
					Log.i("doIn", "IPv6 detected and not supported yet!");
					continue;
				}
				return ia.getHostAddress();
			}
		}
		return NOIP;
	}
}
