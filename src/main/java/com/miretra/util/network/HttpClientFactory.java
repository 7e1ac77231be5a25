/*
 * Builds HTTP clients with a fixed user agent and a connection timeout. Each call creates a new
 * DefaultHttpClient, so nothing is shared between callers.
 */
package com.miretra.util.network;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientFactory {
	private static final String USER_AGENT = "android";
	/**
	 * In seconds; multiplied by 1000 below, it gives a 15000 ms connection timeout.
	 */
	private static final int CONNECTION_TIMEOUT = 15;
	public static synchronized DefaultHttpClient getClient() {
			DefaultHttpClient httpClient = null;
			{
				HttpParams httpParameters = new BasicHttpParams();
				httpParameters.setParameter(CoreProtocolPNames.USER_AGENT, USER_AGENT);
				// Set the timeout in milliseconds until a connection is established.
				int timeoutConnection = 1000 * CONNECTION_TIMEOUT;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				httpClient = new DefaultHttpClient(httpParameters);
			}
			return httpClient;
	}
	

	
}
