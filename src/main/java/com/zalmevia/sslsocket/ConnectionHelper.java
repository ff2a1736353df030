package com.zalmevia.sslsocket;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The HTTP(S) requests of the asset library, on org.apache.http.
 */
public class ConnectionHelper {

	public static HttpGet getHttpGetRequest(String url) {
		return new HttpGet(url);
	}

	/**
	 * Each call makes a fresh client. The caller owns it and shuts down its connection manager, as
	 * DMOAssetDownloader does.
	 */
	public static HttpClient getHttpClient() {
		return new DefaultHttpClient();
	}

	/**
	 * The entity of a GET's response, whatever its status.
	 */
	public static HttpEntity getHttpEntity(String url, HttpClient client) throws IOException {
		return client.execute(getHttpGetRequest(url)).getEntity();
	}
}
