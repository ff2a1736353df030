/*
 * A caller builds one per item, adds its listeners, then calls startDownload; each call starts
 * another thread writing the same file, so it belongs once per downloader. Every listener call,
 * whether from the caller's thread or the download thread, runs under the lock on
 * DMOAssetDownloader.class, and each transfer uses its own HttpClient.
 */
package com.zalmevia.ampslib;

import com.zalmevia.sslsocket.ConnectionHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Fetches one DMOAssetDownloadItem's URL into its local file on a thread of its own. Listeners
 * keep running totals and the set of running downloads, so the reports of all downloaders are
 * made one at a time.
 */
public class DMOAssetDownloader {

	private final DMOAssetDownloadItem item;
	private final List<DMOAssetDownloadListener> listeners = new ArrayList<DMOAssetDownloadListener>();
	/**
	 * Volatile because cancelDownload writes it on one thread while the download thread tests it
	 * between reads.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Set on the download thread before execute, so cancelDownload can abort a request already in
	 * flight; null until then.
	 */
	private volatile HttpGet request;

	public DMOAssetDownloader(DMOAssetDownloadItem item) {
		this.item = item;
	}

	public DMOAssetDownloadItem getItem() {
		return item;
	}

	public void addDownloadListener(DMOAssetDownloadListener listener) {
		listeners.add(listener);
	}

	/**
	 * onDownloadStarted is reported at once on the calling thread; the transfer then runs on a
	 * thread of its own.
	 */
	public void startDownload() {
		synchronized (DMOAssetDownloader.class) {
			for (DMOAssetDownloadListener listener : listeners) {
				listener.onDownloadStarted(item.getUserInfo(), this);
			}
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				download();
			}
		}).start();
	}

	private void download() {
		String key = item.getUserInfo();
		HttpClient httpClient = ConnectionHelper.getHttpClient();
		try {
			request = ConnectionHelper.getHttpGetRequest(item.getUrl());
			HttpResponse response = httpClient.execute(request);
			int status = response.getStatusLine().getStatusCode();
			if (status != HttpStatus.SC_OK) {
				throw new IOException("HTTP " + status + " for " + item.getUrl());
			}
			InputStream in = response.getEntity().getContent();
			// Tested once the response has arrived, so a download cancelled while connecting never
			// opens the local file.
			if (cancelled) {
				in.close();
				return;
			}
			OutputStream out = new FileOutputStream(item.getLocalFile());
			try {
				byte[] buffer = new byte[8192];
				int read;
				// cancelled is tested before read, so a cancel ends the loop without another
				// blocking read; the file keeps what was written so far.
				while (!cancelled && (read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					synchronized (DMOAssetDownloader.class) {
						for (DMOAssetDownloadListener listener : listeners) {
							// value is this chunk's byte count, at most 8192, not a running total:
							// a 20000-byte body can report 8192, 8192 and 3616, and listeners add
							// these up themselves.
							listener.onDownloadProgressUpdate(key, read, item.getFileSizeOnServer());
						}
					}
				}
			} finally {
				out.close();
				in.close();
			}
			synchronized (DMOAssetDownloader.class) {
				if (!cancelled) {
					for (DMOAssetDownloadListener listener : listeners) {
						listener.onDownloadComplete(key);
					}
				}
			}
		} catch (Exception e) {
			synchronized (DMOAssetDownloader.class) {
				// An abort from cancelDownload surfaces here as an exception; this test keeps it
				// from being reported as a failure after onDownloadCancelled.
				if (!cancelled) {
					for (DMOAssetDownloadListener listener : listeners) {
						listener.onDownloadFailed(key, e);
					}
				}
			}
		} finally {
			// Runs on every path, the early return after a cancel included.
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Stops the transfer and reports onDownloadCancelled.
	 */
	public void cancelDownload() {
		// Set before abort so the download thread already sees it when the aborted execute or read
		// throws.
		cancelled = true;
		HttpGet running = request;
		if (running != null) {
			running.abort();
		}
		synchronized (DMOAssetDownloader.class) {
			for (DMOAssetDownloadListener listener : listeners) {
				listener.onDownloadCancelled(item.getUserInfo());
			}
		}
	}
}
