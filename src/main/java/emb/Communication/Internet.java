/*
 * Downloads a URL to a file under external storage on a background thread and reports through the
 * Handler with what = Familia.WEB and arg1 = Arg1.DOWNLOAD. A failure sends arg2 = 1 with the
 * exception message under "ERRO". The finally block then sends arg2 = 0 after every attempt, so a
 * failed download yields 1 followed by 0. The file name is taken from the text after the URL's
 * last '/', with arquivo as the fallback.
 */
package emb.Communication;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import emb.Profile.Arg1;
import emb.Profile.Familia;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class Internet {
	
	/**
	 * Size in bytes of both the read array and the output stream's buffer.
	 */
	private static final int Download_buffer = 4096;
	private Handler handler;
	private Message msg;

	
	/**
	 * Returns at once, and the copy runs on the new thread. diretorio is concatenated between the
	 * storage root and the file name with no separator added, so it needs leading and trailing
	 * slashes. For example, "/dl/" with "a.bin" gives <root>/dl/a.bin.
	 */
	public void download(final String link, final String arquivo, final String diretorio, final Handler handler){
		
		this.handler = handler;
		
		new Thread(){
		
				public void run(){
					
		            URLConnection urlconnection;
		            BufferedInputStream bufferedinputstream; 
		            FileOutputStream fileoutputstream;
		            BufferedOutputStream bufferedoutputstream;
					 
				    byte abyte[];

		            try {
		            	
		            	URL url = new URL(link);
		            	
		            	urlconnection = url.openConnection();
		            	urlconnection.setUseCaches(false);
		            	
		            	String fileName = arquivo;
		            	
		            	int i = url.toString().lastIndexOf('/');
		            	
			            if (i >= 0) {
		                    fileName = url.toString().substring(i + 1);
			            }
		            	
		            	
		                if (fileName.equals("")) {
		                	fileName = arquivo;
		                }
		            	
		            	
			            // Opening the input stream performs the request, so a connection failure
			            // throws IOException here before the output file is created.
			            bufferedinputstream = new BufferedInputStream(urlconnection.getInputStream()); 
		            		
		            	File arquivo_baixado=new File(Environment.getExternalStorageDirectory() +  diretorio + fileName);
		            	fileoutputstream=new FileOutputStream(arquivo_baixado);
		            	bufferedoutputstream = new BufferedOutputStream(fileoutputstream, Download_buffer); 

			            abyte = new byte[Download_buffer];
			                
			            // Copies chunks until read returns -1 at end of stream or the thread is
			            // interrupted. A read of 0 bytes writes nothing and loops again.
			            while (!this.isInterrupted()) {
			                	
			                int j = bufferedinputstream.read(abyte, 0, abyte.length);
			                	
			                	
			                if (j >= 0) {
			                    	
			                    bufferedoutputstream.write(abyte, 0, j);
				                    
				                
			                } else {
			                    break;
			                }
			            }
			                
		                // Closing the buffered stream first flushes its pending bytes into the
		                // file stream before that stream is closed.
		                bufferedoutputstream.close(); 
		                fileoutputstream.close();
		                bufferedinputstream.close();
		                    
			            // An interrupted copy leaves a partial file, so the file is removed. No
			            // separate message marks this case.
			            if (this.isInterrupted()) {
			                arquivo_baixado.delete();
			            }
		        
		            } catch (MalformedURLException malformedurlexception) {
		                malformedurlexception.printStackTrace();
		                
					
		                Message msg = new Message();
						msg.what = Familia.WEB;
						msg.arg1 = Arg1.DOWNLOAD;
						msg.arg2 = 1;
						Bundle bundle = new Bundle();
						bundle.putString("ERRO", malformedurlexception.getMessage());
						msg.setData(bundle);
						handler.sendMessage(msg);
					
		                
		            } catch (IOException ioexception) {
		                ioexception.printStackTrace();
		                
		                Message msg = new Message();
						msg.what = Familia.WEB;
						msg.arg1 = Arg1.DOWNLOAD;
						msg.arg2 = 1;
						Bundle bundle = new Bundle();
						bundle.putString("ERRO", ioexception.getMessage());
						msg.setData(bundle);
						handler.sendMessage(msg);
						
						
		            } finally {
		                
		            	// finally runs after success, after either catch and also when a
		            	// RuntimeException escapes. arg2 = 0 therefore always arrives last and by
		            	// itself does not mean the download succeeded.
		            	Message msg = new Message();
						msg.what = Familia.WEB;
						msg.arg1 = Arg1.DOWNLOAD;
						msg.arg2 = 0;
						handler.sendMessage(msg);
		            }
		            return;
				}
		}.start();

	}
	

}
