/*
 * Turns a DMNReferralStoreEntity into a GET URL, requests it on a new background thread and
 * delivers the whole response body, or an error message, to an HttpCallback. getConfigGCSJSON
 * builds the URL, installs an HTTP response cache when the platform has one, and sends https URLs
 * to makeHttpsCall and every other protocol to makeHttpCall. Both workers also record the last URL
 * and outcome in the public static fields GCSURL and GCSResponse. Callbacks from a completed
 * request run on the worker thread, not the caller's thread. checkNetworkConnection and logd are
 * standalone helpers.
 */
package com.velvilix.referralstore.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.velvilix.referralstore.entities.DMNReferralStoreEntity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class DMNReferralStoreUtils {

	/**
	 * Filled once from the first Activity passed in, and reused for all later calls.
	 */
	private static File cacheDir = null;

	public static String urlErrorMessage;
	/**
	 * Both are written by worker threads. Each request overwrites them, so with overlapping
	 * requests they hold whichever thread wrote last.
	 */
	public static String GCSURL = null;
	public static String GCSResponse = null;
	private static String disneyUserId;

	/**
	 * Returns whether the device has a connected Wi-Fi or mobile network.
	 * 
	 * @param aContext
	 * @return true if a Wi-Fi or mobile network is connected, otherwise false
	 */
	public static boolean checkNetworkConnection(Context aContext) {
		boolean isOnline = false;
		/** Android Connectivity Manager **/
		ConnectivityManager conManager = (ConnectivityManager) aContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		/** AndroidNetworkInfo with the network information **/
		NetworkInfo[] netInfo = conManager.getAllNetworkInfo();
		// The loop does not stop early, so the result is true if any connected network is of type
		// WIFI or MOBILE. Other types never count.
		for (NetworkInfo net : netInfo) {
			if ("WIFI".equalsIgnoreCase(net.getTypeName())
					&& net.isConnected()) {
				isOnline = true;
			}
			if ("MOBILE".equalsIgnoreCase(net.getTypeName())
					&& net.isConnected()) {
				isOnline = true;
			}
		}
		return isOnline;
	}

	private static void enableHttpResponseCache(Activity activity) {
		// Installed via reflection; silently skipped where the class is unavailable
		try {
			// 10 * 1024 * 1024 = 10,485,760 bytes.
			long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
			File httpCacheDir = new File(getCacheDirectory(activity), "http");
			// HttpResponseCache.install is static, so invoke gets a null receiver. Any exception,
			// such as the class being absent, is swallowed, and requests go ahead without a cache.
			Class.forName("android.net.http.HttpResponseCache")
					.getMethod("install", File.class, long.class)
					.invoke(null, httpCacheDir, httpCacheSize);
		} catch (Exception httpResponseCacheNotAvailable) {
		}
	}

	private static File getCacheDirectory(Activity activity) {
		if (cacheDir == null) {
			cacheDir = activity.getCacheDir();
		}
		return cacheDir;
	}

	/**
	 * Returns as soon as the request thread is started, or after a synchronous onFailure if the
	 * built URL cannot be parsed.
	 */
	public static void getConfigGCSJSON(Activity activity,
			DMNReferralStoreEntity entity, HttpCallback httpCallback) {

		// On releases older than FROYO this turns off HTTP keep-alive for the whole process
		// through a system property.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", Boolean.FALSE.toString()
					.toLowerCase());
		}
		enableHttpResponseCache(activity);
		StringBuffer urlString = new StringBuffer(entity.getGcsUrl());
		if (entity != null) {
			// Parameters are appended in a fixed order, their text values URL-encoded.
			urlString.append("?referralstore_version=01.02.02");
			// device_id is always sent with an empty value.
			urlString.append("&device_id=");
			urlString.append("&product_id=" + Uri.encode(entity.getAppId()));
			// Ints are appended unencoded. For example, height 480 and width 320 give
			// &view_height=480&view_width=320.
			urlString.append("&view_height=" + entity.getHeight());
			urlString.append("&view_width=" + entity.getWidth());
			// Logs the URL as built so far, before disney_id, locale, location and pixel ratio are
			// added.
			Log.d("ASDF", ">>>>>>>>>>>>>>>>>>>>>>>>>>");
			Log.d("ASDF", urlString.toString());
			// disney_id is sent only when the entity has one.
			disneyUserId = entity.getDisneyId();
			if (disneyUserId != null) {
				urlString.append("&disney_id=" + Uri.encode(disneyUserId));
			}
			urlString.append("&locale=" + Uri.encode(entity.getLanguage()));
			urlString.append("&location=" + Uri.encode(entity.getLocation()));
			urlString.append("&device_pixel_ratio=" + Uri.encode(entity.getPixelDensity()));
		}
		try {
			URL url = new URL(urlString.toString());

			String urlProtocol = url.getProtocol();

			// Only the https protocol takes the HttpsURLConnection path. http and anything else go
			// to makeHttpCall.
			if (urlProtocol.toLowerCase().equals("https"))
				makeHttpsCall(urlString.toString(), httpCallback);
			else
				makeHttpCall(urlString.toString(), httpCallback);

		} catch (MalformedURLException e) {
			// Reported on the caller's thread, unlike the network errors, which arrive from the
			// worker thread.
			e.printStackTrace();
			httpCallback.onFailure(e.getMessage());
		}
	}

	public static void logd(String LOG_TAG, String strMessage,
			boolean isLogEnable) {
		if (isLogEnable)
			Log.d(LOG_TAG, strMessage);
	}

	/**
	 * Runs the GET on a fresh thread per call, and each outcome is reported through httpCallback
	 * from that thread.
	 */
	private static void makeHttpCall(final String appCreatorEndPoint,
			final HttpCallback httpCallback) {

		new Thread() {
			public void run() {
				HttpURLConnection connection = null;
				InputStreamReader in = null;
				BufferedReader reader = null;
				try {
					URL url = new URL(appCreatorEndPoint.toString());
					// Set before connecting, so GCSURL shows the attempted URL even when the
					// request fails.
					GCSURL = appCreatorEndPoint.toString();
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestProperty("Accept", "*/*");
					connection.setRequestMethod("GET");
					connection.setDoInput(true);
					// Every request carries the same fixed Authorization header with the FD
					// scheme.
					connection.setRequestProperty("Authorization",
							"FD YOUR_API_KEY_ID:YOUR_API_SECRET");
					connection.connect();
					in = new InputStreamReader(connection.getInputStream());
					reader = new BufferedReader(in);
					StringBuilder result = new StringBuilder();
					String line = null;
					// readLine strips line terminators and each line gets '\n' back. So "a\r\nb"
					// becomes "a\nb\n", and any non-empty body ends with a newline.
					while ((line = reader.readLine()) != null) {
						result.append(line + '\n');
					}
					String json = result.toString();
					// The builder never yields null, so an empty string here means the body had no
					// lines, and that case is reported as a failure.
					if (json != null && !"".equals(json)) {
						GCSResponse = json;
						httpCallback.onSuccess(json);
					} else {
						GCSResponse = "GCS response result is empty";
						httpCallback.onFailure("GCS response result is empty");
					}
				} catch (final MalformedURLException malformedException) {
					GCSResponse = malformedException.getMessage();
					httpCallback.onFailure(malformedException.getMessage());
				} catch (final IOException ioException) {
					GCSResponse = ioException.getMessage();
					httpCallback.onFailure(ioException.getMessage());
				} catch (final Exception exception) {
					GCSResponse = exception.getMessage();
					httpCallback.onFailure(exception.getMessage());
				} finally {
					// Closes the reader, then the stream, then disconnects, with each step skipped
					// when it was never opened.
					try {
						if (reader != null)
							reader.close();
						if (in != null)
							in.close();
						if (connection != null)
							connection.disconnect();
					} catch (final IOException ioException) {
						GCSResponse = ioException.getMessage();
						httpCallback.onFailure(ioException.getMessage());
					}
				}
			}

		}.start();
	}

	/**
	 * Same flow as makeHttpCall, except the connection is cast to HttpsURLConnection so a hostname
	 * verifier can be set before connecting.
	 */
	private static void makeHttpsCall(final String appCreatorEndPoint,
			final HttpCallback httpCallback) {
		new Thread() {
			public void run() {
				HttpURLConnection connection = null;
				InputStreamReader in = null;
				BufferedReader reader = null;
				try {
					URL url = new URL(appCreatorEndPoint.toString());
					GCSURL = appCreatorEndPoint.toString();
					HttpsURLConnection con = (HttpsURLConnection) url
							.openConnection();
					con.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
					// Keeping the HTTPS connection in the shared HttpURLConnection variable lets
					// the rest of the request and the finally block run the same as on the HTTP
					// path.
					connection = con;
					
					connection.setRequestProperty("Accept", "*/*");
					connection.setRequestMethod("GET");
					connection.setDoInput(true);
					connection.setRequestProperty("Authorization",
							"FD YOUR_API_KEY_ID:YOUR_API_SECRET");
					connection.connect();
					in = new InputStreamReader(connection.getInputStream());
					reader = new BufferedReader(in);
					StringBuilder result = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						result.append(line + '\n');
					}
					String json = result.toString();
					if (json != null && !"".equals(json)) {
						GCSResponse = json;
						httpCallback.onSuccess(json);
					} else {
						GCSResponse = "GCS response result is empty";
						httpCallback.onFailure("GCS response result is empty");
					}
				} catch (final MalformedURLException malformedException) {
					GCSResponse = malformedException.getMessage();
					httpCallback.onFailure(malformedException.getMessage());
				} catch (final IOException ioException) {
					GCSResponse = ioException.getMessage();
					httpCallback.onFailure(ioException.getMessage());
				} catch (final Exception exception) {
					GCSResponse = exception.getMessage();
					httpCallback.onFailure(exception.getMessage());
				} finally {
					try {
						if (reader != null)
							reader.close();
						if (in != null)
							in.close();
						if (connection != null)
							connection.disconnect();
					} catch (final IOException ioException) {
						GCSResponse = ioException.getMessage();
						httpCallback.onFailure(ioException.getMessage());
					}
				}
			}

		}.start();
	}

	/**
	 * The default verifier is looked up on each verify call, so a default set later through
	 * HttpsURLConnection.setDefaultHostnameVerifier also applies to connections already opened.
	 */
	static HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
		public boolean verify(String hostname, SSLSession session) {
			// Delegates to the platform's standard hostname check
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(
					hostname, session);
		}
	};
}
