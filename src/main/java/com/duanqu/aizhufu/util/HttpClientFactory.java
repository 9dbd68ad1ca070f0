/*
 * Builds DefaultHttpClient instances with 20-second connect and read timeouts, and checks whether
 * a string is an absolute http or https URL. createHttpClient makes a separate client on every
 * call, so each caller owns its connection manager and shuts it down after use.
 */
package com.duanqu.aizhufu.util;

import android.content.Context;

import java.net.URI;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Makes a new HttpClient for each request; the caller shuts its connection manager down.
 */
public final class HttpClientFactory {
	/**
	 * Milliseconds, used both as the connect timeout and as the socket read timeout.
	 */
	private static final int TIMEOUT = 20000;

	public HttpClientFactory() {
	}

	public HttpClient createHttpClient(Context context) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		return new DefaultHttpClient(params);
	}

	/**
	 * True only for an absolute http or https URL with a host.
	 */
	public static boolean isValidUri(String uri) {
		if (uri == null) {
			return false;
		}
		try {
			URI u = new URI(uri.trim());
			String scheme = u.getScheme();
			return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					&& u.getHost() != null;
		} catch (Exception e) {
			return false;
		}
	}
}
