/*
 * Has no setters: the constructor fixes every field, and only url, localFile, fileSizeOnServer and
 * userInfo can be read back.
 */
package com.zalmevia.ampslib;

/**
 * One file to fetch: where from, where to, and the key its listeners are told.
 */
public class DMOAssetDownloadItem {

	private String url;
	private String localFile;
	private boolean archive;
	private boolean extractToSubdirectory;
	private boolean overwrite;
	private long fileSizeOnServer;
	/**
	 * Sent as the key in each DMOAssetDownloadListener call, which is how listeners tell
	 * concurrent downloads apart.
	 */
	private String userInfo;

	public DMOAssetDownloadItem(String url, String localFile, boolean archive, boolean extractToSubdirectory,
			boolean overwrite, long fileSizeOnServer, String userInfo) {
		this.url = url;
		this.localFile = localFile;
		this.archive = archive;
		this.extractToSubdirectory = extractToSubdirectory;
		this.overwrite = overwrite;
		this.fileSizeOnServer = fileSizeOnServer;
		this.userInfo = userInfo;
	}

	public String getUrl() {
		return url;
	}

	public String getLocalFile() {
		return localFile;
	}

	public long getFileSizeOnServer() {
		return fileSizeOnServer;
	}

	public String getUserInfo() {
		return userInfo;
	}
}
