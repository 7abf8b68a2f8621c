/*
 * A thread that scans the 255 addresses x.y.z.1 to x.y.z.255 built from the first three parts of
 * the given host. Each address is checked by the method selected by tipo. A hit is added to
 * network_ips and posted as Familia.TCP / Arg1.SCAN with "Ip". When status is true, an ATUALIZA
 * message with "Progresso" follows every address. The host field is overwritten with each probed
 * address, and every probe method and send read it from there. Failures post Arg1.ERRO with a
 * numeric code.
 */
package emb.Communication;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import emb.Profile.Arg1;
import emb.Profile.Familia;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rotina para pesquisa de IP na rede local (/24 do host informado), atraves da funcao
 * 				  'i' - 'INET' - InetAddress.isReachable
 * 				  'p' - 'PING' - comando ping do sistema
 * 				  'a' - 'ARP'  - leitura de /proc/net/arp
 * 				  outro        - envia todos os IPs da faixa
 */
public class PesquisaIP extends Thread {
	
	private String TAG = "PesquisaIP";
	private String NOIP = "0.0.0.0";
	/**
	 * Holds the start time in ms during the scan and the elapsed whole seconds afterwards.
	 */
	private long tempo = 0;
	private Handler handler;
	private Message msg;
	/**
	 * Grows by one per send call, so an address sent twice appears twice.
	 */
	private List<String> network_ips = new ArrayList<String>();
	private char tipo;
	private String host;
	private boolean status;
	
	public PesquisaIP(Handler h, String host, char tipo, boolean status) {
		this.handler = h;
		this.host = host;
		this.status = status;
		this.tipo = tipo;
	}
	
	public void run(){
	
		super.run();
		
		String[] s = host.split("\\.");
		
		int c = 255;
	    // The sum is computed in int and wraps negative when the first part is above 127. The low
	    // 32 bits are unchanged, though, and getIpFromLongUnsigned masks each byte. For example,
	    // "192.168.1.x" gives -1062731519, whose bytes still read 192.168.1.1.
	    long ipt = Integer.parseInt(s[0]) * 16777216 + Integer.parseInt(s[1]) * 65536 + Integer.parseInt(s[2]) * 256 + 1; // +1 -> Primeiro IP da Rede
		
		tempo = System.currentTimeMillis();
	    
		// Probes .1 through .255, and the progress value i runs from 0 to 254.
		for (int i = 0; i < c; i++) {
			
		// Overwrites the constructor's host, so after the scan it holds the last address probed.
		host = getIpFromLongUnsigned(ipt);
		
			switch (tipo) {
				case 'a':	// ArP
					arp();
					break;
				case 'i':	// iNet
					inet();
					break;
				case 'p':	// Ping
					ping();
					break;
				default:
					send();
					break;
			}
			
			if(status) {
				
				Log.i(TAG, "Progresso " + i);
				
				// Enviar MENSAGEM de PROGRESSO
				msg = new Message();
				msg.what = Familia.TCP;
				msg.arg1 = Arg1.ATUALIZA;
				Bundle bundle = new Bundle();
				bundle.putInt("Progresso", i);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
			ipt = ipt + 1;
		}
		
		tempo = (System.currentTimeMillis() - tempo) / 1000;
		
		Log.i(TAG, "Tempo gasto " + tempo);
		Log.d(TAG,"fim");
		
	}
	
	
	// ***********************************************************************************************************************
	// Rotinas de Pesquisa da Rede
	
	private void ping(){
	
	// Matches the "rtt min/avg/max/mdev = a/b/c/d ms" summary, which ping prints only when a reply
	// arrived, so a match means the host answered.
	Pattern mPattern =
		    Pattern.compile("^rtt min\\/avg\\/max\\/mdev = "
	    		+ "[0-9\\.]+\\/[0-9\\.]+\\/([0-9\\.]+)\\/[0-9\\.]+ ms.*");
	
	try {
		
		// This sends one packet (-c 1) with a 1 s deadline and a 1 s reply wait, numeric output
		// and a summary-only report.
		Process process = Runtime.getRuntime().exec("/system/bin/ping -A -q -n -w 1 -W 1 -c 1 " + host);
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				process.getInputStream()), 512);
		
	    String mLine = null;
	    
	    while ((mLine = reader.readLine()) != null) {
	    	
	    Matcher pmatcher = mPattern.matcher(mLine);
	   
			if (pmatcher.matches()) {
			send();
				reader.close();
				break;
			}
	    }
	    reader.close();
	    process.destroy();
			
		} catch (Exception e) {
			
			// This runs only if running ping itself failed. If the 5000 ms check reaches the host
			// it is sent. Otherwise error 2 follows, after error 1 if the check threw.
			try {
			if( InetAddress.getByName(host).isReachable(5000) ){
				send();
				return;
			}
			} catch (Exception e2) {
				erro(1, e2.getMessage());
				e2.printStackTrace();
			}
			erro(2, e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Waits up to 300 ms per address, so a scan with no hits takes roughly 255 × 0.3 s ≈ 76 s.
	 * Error codes are 2 for an unknown host and 3 for an I/O failure.
	 */
	private void inet(){
		
		try {
		if( InetAddress.getByName(host).isReachable(300) ){
			
			send();
			
		}
		
		
		} catch (UnknownHostException e) {
			erro(2, e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			erro(3, e.getMessage());
			e.printStackTrace();
		}
		
		
	}

	/**
	 * Sends no packets. It finds only hosts already present in the kernel's ARP table. The table
	 * is reread for every address, and error codes are 4 (file missing) and 5 (read error).
	 */
	private void arp(){
	
			try {
				
				/*
				 *** ARP
				 * > cat /proc/net/arp
				 * > IP address       HW type     Flags       HW address            Mask     Device
				 * > 192.168.1.2      0x1         0x2         aa:bb:cc:dd:ee:ff     *        wlan0
				 *
				 ***/
				
				String ptrn = String.format("^%s\\s+0x1\\s+0x2\\s+([:0-9a-fA-F]+)\\s+\\*\\s+\\w+$", host.replace(".", "\\."));
				
				// Pattern do Arp
				Pattern pattern = Pattern.compile(ptrn);
				
				// Leitura do Arp
				BufferedReader bufferedReader = new BufferedReader(new FileReader("/proc/net/arp"), 8192);
				
				// Buffer
				String line;

				while ((line = bufferedReader.readLine()) != null) {
					
					Matcher matcher = pattern.matcher(line);
					if (matcher.matches()) {
						
						send();
						
						
					}
				}
				bufferedReader.close();
				
			} catch (FileNotFoundException e) {
				erro(4, e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				erro(5, e.getMessage());
				e.printStackTrace();
			}
		}
	
	
	
	// ***********************************************************************************************************************
	// Manipulacao de Dados
	
    private static String getIpFromLongUnsigned(long ip_long) {
        // Shifts by 24, 16, 8 and 0 and masks each byte. For example, 3232235777 gives
        // "192.168.1.1.", and the trailing dot is then removed.
        String ip = "";
        for (int k = 3; k > -1; k--) {
            ip += ((ip_long >> k * 8) & 0xFF) + ".";
        }
        return ip.substring(0, ip.length() - 1);
    }
	
	// ******************************************
	// Recupera IP do Aparelho
	// ******************************************
	private String getInterfaceFirstIp (NetworkInterface ni) {
	    // Returns the interface's first non-loopback IPv4 address in dotted form, or NOIP for null
	    // or none.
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
	
	// ***********************************************************************************************************************
	// Operacoes apos encontrar maquina na rede

	
	private void send(){
		
		// Records and posts the address currently in host.
		Log.e(TAG, host);
		
		network_ips.add(host);
		
		// Enviar MENSAGEM de IP ENCONTRADO
		msg = new Message();
		msg.what = Familia.TCP;
		msg.arg1 = Arg1.SCAN;
		
		Bundle bundle = new Bundle();
		bundle.putString("Ip", host);
		msg.setData(bundle);
		
		handler.sendMessage(msg);
	}

	
	/**
	 * Posts ERRO with arg2 = code and a bundle holding "Context" = "PesquisaIP" and "Erro". It has
	 * no try/catch, so an exception here propagates into run and ends the scan.
	 */
	protected void erro(int codigo, String e){
		
		
			Log.e(TAG, e + "//" +  codigo);
			msg = new Message();
			msg.what = Familia.TCP;
			msg.arg1 = Arg1.ERRO;
			msg.arg2 = codigo;
			
			Bundle bundle = new Bundle();
			bundle.putString("Context", "PesquisaIP");
			bundle.putString("Erro", e);
			msg.setData(bundle);
			handler.sendMessage(msg);
		
	}

}
