/*
 * Runs MyIP and PesquisaIP on the test thread by calling run() directly, then idles the main
 * looper so their posted messages reach a Messages handler before the checks.
 */
package emb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import emb.Communication.MyIP;
import emb.Communication.PesquisaIP;
import emb.Modules.TCP.IP;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

	@Test
	public void myIpSendsTheFirstNonLoopbackIpv4() throws Exception {
		// The expected address is worked out the same way from the host's interfaces: the first
		// non-loopback IPv4 address in enumeration order, or none.
		String first = null;
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress ia : Collections.list(ni.getInetAddresses())) {
				if (first == null && !ia.isLoopbackAddress() && ia instanceof Inet4Address) {
					first = ia.getHostAddress();
				}
			}
		}
		Messages handler = new Messages();
		new MyIP(handler).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(first == null ? "0.0.0.0" : first, IP.getIP());
		if (first == null) {
			assertTrue(handler.got.isEmpty());
		} else {
			assertEquals(first, handler.of(9000, 8004).get(0).getData().getString("Ip"));
		}
	}

	@Test
	public void pesquisaIpScansTheSlash24InEachMode() throws Exception {
		// 'i' and any other letter find every address of 127.0.0.0/24; 'a' finds none there in
		// /proc/net/arp; 'p' has no /system/bin/ping here and falls back to a reachability check
		// that finds every address too.
		Object[][] modes = { { 'i', 255 }, { 'x', 255 }, { 'a', 0 }, { 'p', 255 } };
		for (Object[] mode : modes) {
			Messages handler = new Messages();
			// The fourth argument is true only for 'x', the mode whose progress messages are
			// counted below.
			new PesquisaIP(handler, "127.0.0.9", (Character) mode[0], mode[0].equals('x')).run();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("mode " + mode[0], mode[1], handler.of(9000, 8003).size());
			assertTrue(handler.of(9000, 8002).isEmpty());
			if ((Integer) mode[1] > 0) {
				assertEquals("127.0.0.1", handler.of(9000, 8003).get(0).getData().getString("Ip"));
				assertEquals("127.0.0.255", handler.of(9000, 8003).get(254).getData().getString("Ip"));
			}
		}
		Messages progress = new Messages();
		new PesquisaIP(progress, "127.0.0.9", 'x', true).run();
		shadowOf(Looper.getMainLooper()).idle();
		// There is one progress message per address, 255 in all, and the last carries 254, so
		// Progresso counts from 0.
		assertEquals(255, progress.of(9000, 8001).size());
		Message last = progress.of(9000, 8001).get(254);
		assertEquals(254, last.getData().getInt("Progresso"));
	}
}
