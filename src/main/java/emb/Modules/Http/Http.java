/*
 * Sends HTTP POST and GET requests on new background threads through one shared client and reports
 * each outcome as a local broadcast with action "HTTP". The client is built lazily on first use
 * with 30 second timeouts, and both request methods reuse it. The response body is read as text
 * and placed under "resultado". On failure, "resultado" holds "erro" and the exception message
 * goes under "erro". Both methods return at once, so callers must register a LocalBroadcastManager
 * receiver for "HTTP" to get results; the extras carry nothing that identifies which request
 * produced them.
 */
package emb.Modules.Http;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import emb.Logs.Elog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Http {
	
	/**
	 * Log category passed to Elog; only the POST error paths use it.
	 */
	private static String CATEGORIA = "eHTTP";
	/**
	 * One value in milliseconds for three limits: opening a connection, waiting between socket
	 * reads, and waiting for a free pooled connection.
	 */
	public static final int HTTP_TIMEOUT = 30 * 1000; //ms
    private static HttpClient httpClient;

    /**
     * Synchronized so that threads from concurrent requests cannot each build a client; the first
     * caller creates it and every later call returns the same instance.
     */
    public static synchronized HttpClient getHttpClient(){
        if(httpClient == null){
        	DefaultHttpClient client = new DefaultHttpClient();
        	// The temporary default client only supplies its params and scheme registry. Wrapping
        	// them in a ThreadSafeClientConnManager lets the single shared client run requests
        	// from several threads at the same time.
        	httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(client.getParams(),
        			client.getConnectionManager().getSchemeRegistry()), client.getParams());

            final HttpParams httpParams = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, HTTP_TIMEOUT);
            ConnManagerParams.setTimeout(httpParams, HTTP_TIMEOUT);
        Log.d("HTTPTeste","passou");
        }
        
        return httpClient;
    }
	
    /**
     * Form-encodes the pairs into a POST body and sends it on a new thread. The result reaches the
     * caller only by broadcast; nothing is returned.
     */
    public static void executeHttpPost(final Context ctx, final String url, final ArrayList<NameValuePair> parametros) {
		new Thread() {
			@Override
			public void run() {
				super.run();
				BufferedReader in = null;
				Bundle bundle = new Bundle();
				try {
					HttpClient client = getHttpClient();
					HttpPost request = new HttpPost(url);
					// This constructor can throw UnsupportedEncodingException, which the first
					// catch below turns into an error broadcast.
					UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(parametros);
					request.setEntity(formEntity);
					HttpResponse response = client.execute(request);
					in = new BufferedReader(new InputStreamReader(
							response.getEntity().getContent()));
					StringBuffer sb = new StringBuffer("");
					String line = "";
					// readLine strips the line endings, so each line is ended again with the
					// platform separator. For example, a body "a\r\nb" becomes "a\nb\n" on
					// Android, always ending with a separator.
					String NL = System.getProperty("line.separator");
					while ((line = in.readLine()) != null) {
						sb.append(line + NL);
					}
					in.close();
					String page = sb.toString();
					
					bundle.putString("resultado", page);
					LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("HTTP").putExtras(bundle));
					} catch (UnsupportedEncodingException e) {
						Elog.e(CATEGORIA, e.getMessage());
						bundle.putString("resultado", "erro");
						bundle.putString("erro", e.getMessage());
						LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("HTTP").putExtras(bundle));
					} catch (IOException e) {
						Elog.e(CATEGORIA, e.getMessage());
						bundle.putString("resultado", "erro");
						bundle.putString("erro", e.getMessage());
						LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("HTTP").putExtras(bundle));
					} catch (Exception e) {
						Elog.e(CATEGORIA, e.getMessage());
						bundle.putString("resultado", "erro");
						bundle.putString("erro", e.getMessage());
						LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("HTTP").putExtras(bundle));
					} finally {
						if (in != null) {
							try {
								in.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				
			}
		}.start();
	}
    
    /**
     * Same flow as the POST method with no body. Failures inside the thread come back by
     * broadcast, not through the declared exception.
     */
    public static void executeHttpGet(final Context ctx, final String url) throws Exception {
		new Thread() {
			@Override
			public void run() {
				super.run();
				BufferedReader in = null;
				Bundle bundle = new Bundle();
				try {
					HttpClient client = getHttpClient();
					HttpGet request = new HttpGet();
					// A malformed url string is rejected here with URISyntaxException, which the
					// third catch reports as "erro".
					request.setURI( new URI(url) );
					HttpResponse response = client.execute(request);
					in = new BufferedReader(new InputStreamReader(
							response.getEntity().getContent()));
					StringBuffer sb = new StringBuffer("");
					String line = "";
					String NL = System.getProperty("line.separator");
					while ((line = in.readLine()) != null) {
						sb.append(line + NL);
					}
					in.close();
					String page = sb.toString();

					bundle.putString("resultado", page);
					LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("HTTP").putExtras(bundle));
				} catch (ClientProtocolException e) {
					bundle.putString("resultado", "erro");
					bundle.putString("erro", e.getMessage());
					LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("HTTP").putExtras(bundle));
				} catch (IOException e) {
					bundle.putString("resultado", "erro");
					bundle.putString("erro", e.getMessage());
					LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("HTTP").putExtras(bundle));
				} catch (URISyntaxException e) {
					bundle.putString("resultado", "erro");
					bundle.putString("erro", e.getMessage());
					LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("HTTP").putExtras(bundle));
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}.start();
	}
}
