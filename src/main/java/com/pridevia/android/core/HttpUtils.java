/*
 * Fetches a URL, either as a raw stream or as the whole body read into one string, with a timeout
 * on connecting and on reading.
 */
package com.pridevia.android.core;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

public final class HttpUtils {

	/**
	 * Twenty seconds, used by the one-argument getUrl.
	 */
	private static final int DEFAULT_TIMEOUT = 20000;
	
	public static InputStream getUrlInputStream(String url, int timeoutMillis) throws Exception {
        URL u = new URL(url);
        URLConnection con = u.openConnection();
        // Each timeout applies separately, to the connect and to each blocking read, so the total
        // time can exceed timeoutMillis.
        con.setConnectTimeout(timeoutMillis);
        con.setReadTimeout(timeoutMillis);
        return con.getInputStream();
	}
	
	public static String getUrl(String url) throws Exception {
		return HttpUtils.getUrl(url, DEFAULT_TIMEOUT);
	}
	
	/**
	 * Helper to get a URL response as string.
	 * @param url
	 * @param timeoutMillis
	 * @return
	 * @throws Exception
	 */
	public static String getUrl(String url, int timeoutMillis) throws Exception {
		InputStream source = null;
		try {
	        source = HttpUtils.getUrlInputStream(url, timeoutMillis);
	        //convert stream to String
	        Scanner s = new Scanner(source).useDelimiter("\\A");
	        return s.hasNext() ? s.next() : "";
	    } finally {
	    	// Closes the stream even when reading throws.
	    	if(source != null) source.close();
	    }
	}
	
}
