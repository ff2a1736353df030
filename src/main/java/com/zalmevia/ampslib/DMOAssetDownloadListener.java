package com.zalmevia.ampslib;

/**
 * Told by a DMOAssetDownloader how its download goes; key is the item's user info.
 */
public interface DMOAssetDownloadListener {

	/**
	 * asset is the downloader itself, so a listener can keep it and cancel later.
	 */
	void onDownloadStarted(String key, DMOAssetDownloader asset);

	/**
	 * value is the number of bytes read since the last report, fileSize the size on the server.
	 */
	void onDownloadProgressUpdate(String key, float value, long fileSize);

	void onDownloadComplete(String key);

	void onDownloadFailed(String key, Exception e);

	void onDownloadCancelled(String key);
}
