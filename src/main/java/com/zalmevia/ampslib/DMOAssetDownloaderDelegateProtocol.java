/*
 * The asset manager's per-asset and overall callbacks for download start, progress, completion,
 * failure and cancellation.
 */
package com.zalmevia.ampslib;

/**
 * Told by DMOAssetManager how each asset download goes.
 */
public interface DMOAssetDownloaderDelegateProtocol {

	void onAssetDownloadStarted(String assetID);

	void onAssetDownloadProgressUpdate(String assetID, float bytesLoaded);

	/**
	 * Carries no asset ID, unlike onAssetDownloadProgressUpdate.
	 */
	void onAssetDownloadTotalProgressUpdate(float bytesLoaded);

	void onAssetDownloadComplete(String assetID);

	void onAssetDownloadAllFinished();

	void onAssetDownloadFailed(String assetID, Exception ex);

	void onAssetDownloadCancelled(String assetID);
}
