/*
 * Keeps one catalog entry: the server's listing for an asset (name, file, version, quality,
 * locale, screen size, device, sizes, archive flags) next to its state on the device, downloaded
 * and verified. description() flattens these into one line, which AssetDownloadTest compares
 * between the live catalog and one restored from catalog.txt, so a change to its keys or order
 * must keep that round trip equal.
 */
package com.zalmevia.ampslib;

/**
 * One asset of a catalog: what the server lists for it and its state on the device.
 */
public class DMOAsset {

	/**
	 * AssetTypeRequired is the only constant; the tests pass it to addAssetNamed.
	 */
	public enum DMOAssetDeploymentType {
		AssetTypeRequired;
	}

	private String assetName;
	private String fileName;
	private String userAssetType;
	private boolean archive;
	private boolean extractToSubdirectory;
	private String device;
	private boolean downloaded;
	private String locale;
	private String quality;
	private String screenSize;
	/**
	 * Read by getFileSizeOnServer and, under the key size, by description; the uncompressed size
	 * is held apart in fileSizeUncompressed.
	 */
	private long fileSizeOnServer;
	private long fileSizeUncompressed;
	private String assetVersion;
	private boolean verified;
	private DMOAssetDeploymentType deploymentType;

	/**
	 * One line in the key=value form that DMOAssetManager.restoreLocalAssetCatalogStateFromFileAtPath
	 * reads back.
	 */
	public String description() {
		// Unset Strings print as null and unset longs and booleans as 0 and false, so a fresh
		// asset named Pack gives "DMOAsset [asset=Pack, ver=null, quality=null, ..., size=0,
		// ...]". fileName goes under the key name, locale under language, and deploymentType is
		// not written.
		return "DMOAsset [asset=" + assetName + ", ver=" + assetVersion + ", quality=" + quality + ", type=" + userAssetType
				+ ", device=" + device + ", name=" + fileName + ", size=" + fileSizeOnServer + ", sizeUncomp="
				+ fileSizeUncompressed + ", language=" + locale + ", screenSize=" + screenSize + ", isArchive=" + archive
				+ ", extractToSubdirectory=" + extractToSubdirectory + ", isDownloaded=" + downloaded + ", isVerified="
				+ verified + "]";
	}

	public String getAssetName() {
		return assetName;
	}

	public void setAssetName(String assetName) {
		this.assetName = assetName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setUserAssetType(String userAssetType) {
		this.userAssetType = userAssetType;
	}

	public boolean isArchive() {
		return archive;
	}

	public void setArchive(boolean archive) {
		this.archive = archive;
	}

	/**
	 * Unlike the other boolean getters this one has no is prefix.
	 */
	public boolean extractToSubdirectory() {
		return extractToSubdirectory;
	}

	public void setExtractToSubdirectory(boolean extractToSubdirectory) {
		this.extractToSubdirectory = extractToSubdirectory;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public void setQuality(String quality) {
		this.quality = quality;
	}

	public void setScreenSize(String screenSize) {
		this.screenSize = screenSize;
	}

	public long getFileSizeOnServer() {
		return fileSizeOnServer;
	}

	public void setFileSizeOnServer(long fileSizeOnServer) {
		this.fileSizeOnServer = fileSizeOnServer;
	}

	public long getFileSizeUncompressed() {
		return fileSizeUncompressed;
	}

	public void setFileSizeUncompressed(long fileSizeUncompressed) {
		this.fileSizeUncompressed = fileSizeUncompressed;
	}

	public String getAssetVersion() {
		return assetVersion;
	}

	public void setAssetVersion(String assetVersion) {
		this.assetVersion = assetVersion;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public void setDeploymentType(DMOAssetDeploymentType deploymentType) {
		this.deploymentType = deploymentType;
	}
}
