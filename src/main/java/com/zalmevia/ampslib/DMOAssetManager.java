package com.zalmevia.ampslib;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;
import android.view.Display;

import com.zalmevia.sslsocket.ConnectionHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use this class to manage all asset in application such as
 * downloading new assets and removing redundant assets.
 */
public class DMOAssetManager {

	@SuppressWarnings("unused")
	private enum DMONetworkReachabilityMode {
		NotSet, Any, WiFiOnly;
	};

	final private String kDMOAMPSVersion = "AMPS Android Client Library v1.0.04 (20141023)";

	final private String kServerAPIVersion = "2";

	final private String kDeviceQueryParameter = "?device=";

	/**
	 * minimum expected free space, in megabytes, left over in docs folder
	 * after adding a new asset to docs 1024*1024*10 (10mb)
	 */
	private int minFileSpace = 10;

	private int maximumDownloads = 2;

	private boolean useWifiOnly = true;

	private boolean useStagingServer = false;

	private boolean assetCatalogDownloaded = false;

	private String locale;
	private String quality;
	private String appVer;

	private String appName;
	private String docsDir;
	private String device;
	private String sizeString;

	// Handler of the background download thread
	private volatile Handler handler;

	/**
	 * Server Asset List
	 * */
	private List<DMOAsset> serverAssetCatalog = new ArrayList<DMOAsset>();

	/**
	 * Current Local Asset List
	 * */
	private HashMap<String, DMOAsset> currentLocalAssetCatalog = new HashMap<String, DMOAsset>();

	/**
	 * Server Asset Version List
	 * 
	 * Note: for faster performance search
	 * */
	private HashMap<String, String> serverVersionCatalog = new HashMap<String, String>();

	/**
	 * Download Fields
	 */
	private Queue<DMOAssetDownloader> queue = new ConcurrentLinkedQueue<DMOAssetDownloader>();
	private volatile boolean contDl = true;
	private boolean jsonDownloadInProgress = false;
	private Map<String, DMOAssetDownloader> currentDownload = new ConcurrentHashMap<String, DMOAssetDownloader>();
	private int totalNumberOfAssetsToDownload;
	private int numberOfPendingAssetsToDownload;
	private long totalFileSize;
	private long totalDataDownloaded;
	/**
	 * This thread only prepares a Looper and then creates the Handler on it, so queued download
	 * work runs off the caller's thread. The handler field is assigned asynchronously after
	 * start(), so resumeDownloadQueue waits until the thread has run that far.
	 */
	private Thread dlThread = new Thread(new Runnable() {
		@Override
		public void run() {
			Looper.prepare();
			handler = new Handler();
			Looper.loop();
		}
	});

	public DMOAssetManager(String docsDir, String appName, String locale, String quality, String appVer, Activity activity) {
		Log.i(DMOConstants.TAG, kDMOAMPSVersion);

		this.docsDir = docsDir;
		File file = new File(docsDir);
		if (file.exists() == false) {
			file.mkdirs();
		}
		this.appName = appName;
		this.locale = locale;
		this.quality = quality;
		this.appVer = appVer;
		this.device = "android";

		/*
		 * Screen height and width
		 * Convert To format of 0000x0000
		 * */
		Display display = activity.getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		//Build Screen Size
		this.sizeString = String.format("%4s", (screenHeight)).replace(' ', '0')+"x"+String.format("%4s", (screenWidth)).replace(' ', '0');

		
		// Start the looper thread that hosts the download handler
		dlThread.start();
	}
	
	public DMOAssetManager(String docsDir, String appName, String locale, String quality, String appVer, String device, String sizeString) {
		Log.i(DMOConstants.TAG, kDMOAMPSVersion);

		this.docsDir = docsDir;
		File file = new File(docsDir);
		if (file.exists() == false) {
			file.mkdirs();
		}
		this.appName = appName;
		this.locale = locale;
		this.quality = quality;
		this.appVer = appVer;
		this.device = device;
		this.sizeString = sizeString;
		
		// Start the looper thread that hosts the download handler
		dlThread.start();
	}



	private void addServerAssetToAssetList(String assetName, String fileName, String assetType, boolean isArchive,
			boolean extractToSubdirectory, String device, boolean isDownloaded, String locale, String quality,
			String screenSize, long fileSizeOnServer, long fileSizeUncompressed, String assetVersion, boolean isVerified) {
		// /Asset init
		DMOAsset asset = new DMOAsset();
		//Asset Setting
		asset.setAssetName(assetName);
		asset.setFileName(fileName);
		asset.setUserAssetType(assetType);
		asset.setArchive(isArchive);
		asset.setExtractToSubdirectory(extractToSubdirectory);
		asset.setDevice(device);
		asset.setDownloaded(isDownloaded);
		asset.setLocale(locale);
		asset.setQuality(quality);
		asset.setScreenSize(screenSize);
		asset.setFileSizeOnServer(fileSizeOnServer);
		asset.setFileSizeUncompressed(fileSizeUncompressed);
		asset.setAssetVersion(assetVersion);
		asset.setVerified(isVerified);

		serverAssetCatalog.add(asset);
		if (DMOConstants.DEBUG_LOGGING) {
			Log.d(DMOConstants.TAG, asset.getAssetName() + " has been added to server catalog");
		}
	}

	private void addServerAssetToAssetList(JSONObject assetDict) {
		/*
		 * If the archive is false, then that means that this is a single file
		 * and therefore the file size on the server is the same as the
		 * uncompressed version of itself.
		 */
		DMOAsset asset = initDMOAssetFromAssetDict(assetDict);
		// Single files are not unpacked, so their uncompressed size is taken to equal their server
		// size. This lets isAssetFileNamed verify them against the file length.
		if (!asset.isArchive()) {
			asset.setFileSizeUncompressed(asset.getFileSizeOnServer());
		}

		// Is file exists then mark this file as downloaded.
		if (isAssetFileDownloadedNamed(asset.getFileName(), asset.getFileSizeOnServer())) {
			// If it is archive we need to check uncompressed file size
			if (asset.isArchive()) {
				asset.setDownloaded(false);
			}
			// If not archive just set that file is downloaded
			else {
				asset.setDownloaded(true);
			}
		}
		currentLocalAssetCatalog.put(asset.getAssetName(), asset);
		// Is file exits then check with server if
		// uncompressed size matches. If so mark it is verified.
		DMOAsset newlySavedAsset = assetNamed(asset.getAssetName());
		if (newlySavedAsset == null) {
			Log.e(DMOConstants.TAG, "newlySavedAsset is null");
		}
		// Verification compares the on-disk length with the uncompressed size. A zero length or
		// zero expected size counts as unverified.
		if (isAssetFileNamed(asset.getFileName(), asset.getAssetName())) {
			newlySavedAsset.setVerified(true);
			if (DMOConstants.DEBUG_LOGGING) {
				Log.d(DMOConstants.TAG, "Asset " + asset.getAssetName() + "(fileName: " + asset.getFileName() + ")size verified to be "
						+ asset.getFileSizeOnServer() + " bytes");
			}
		} else {
			if (DMOConstants.DEBUG_LOGGING) {
				Log.d(DMOConstants.TAG, "Asset has not yet been downloaded");
			}
		}
	}

	private void processAssetListServerData(boolean updateLocalCatalog, JSONObject json) {
		serverAssetCatalog.clear();
		serverVersionCatalog.clear();
		if (DMOConstants.DEBUG_LOGGING) {
			Log.d(DMOConstants.TAG, "JSONObject input: " + json.toString());
		}
		//Asset Name For Report Exception
		String assetName = null;
		try {
			JSONArray dataJSONArray = json.getJSONObject("result").getJSONArray("data");
			for (int i = 0; i < dataJSONArray.length(); i++) {
				boolean isOutDated = false;
				boolean appendToCatalog = false;
				JSONObject assetDict = dataJSONArray.getJSONObject(i);
				DMOAsset asset = initDMOAssetFromAssetDict(assetDict);
				assetName = asset.getAssetName();
				boolean hasAssetName = false;
				//Do we find this asset in List
				for (DMOAsset iAsset : serverAssetCatalog) {
					if (iAsset.getAssetName().equals(assetName)) {
						hasAssetName = true;
						break;
					}
				}
				//Add this asset to Server List
				if (hasAssetName == false) {
					serverAssetCatalog.add(asset);
				}

				// Compare with exist asset on server
				double listedVersion = Double.parseDouble(asset.getAssetVersion());
				// App servers do have this product
				String recordedVersion = serverVersionCatalog.get(asset.getAssetName());
				// When a name appears several times in the server data, serverVersionCatalog keeps
				// the highest version seen. serverAssetCatalog keeps only the first entry for that
				// name.
				if (recordedVersion != null) {
					if (listedVersion > Double.parseDouble(recordedVersion)) {
						isOutDated = true;
						serverVersionCatalog.put(asset.getAssetName(), asset.getAssetVersion());
					}
				} else {
					isOutDated = true;
					appendToCatalog = true;
					// If not the same server then add it to the List
					serverVersionCatalog.put(asset.getAssetName(), asset.getAssetVersion());
				}
				// If we need to update local catalog
				if (updateLocalCatalog) {
					// If we found the asset that is outdate to current and
					// existence, we append to the catalog
					if (isOutDated || appendToCatalog) {
						this.addServerAssetToAssetList(assetDict);
					}
				}
			}
		} catch (JSONException ex) {
			// Any JSON error aborts the whole list. The message names the asset being read, so
			// entries already added before it stay in both catalogs.
			throw new RuntimeException("Failed to update server catalog list at or after asset: "
					+ assetName, ex);
		}
	}

	/**
	 * Staging is chosen only when useStagingServer has been set true. Every request URL is built
	 * from this base.
	 */
	private String serverToUse() {
		String returnString;
		if (this.useStagingServer == true) {
			returnString = "http://staging-host.example:8080/amps/api/";
		} else {
			returnString = "https://production-host.example/amps/api/";
		}
		return returnString;
	}

	// Public Functions

	public void addAssetNamed(String assetName, String fileName, DMOAsset.DMOAssetDeploymentType deployType, boolean isArchive,
			boolean extractToSubdirectory) {
		// /Asset init
		DMOAsset asset = new DMOAsset();
		//Asset Setting
		asset.setAssetName(assetName);
		asset.setFileName(fileName);
		asset.setUserAssetType("Undefined");
		asset.setArchive(isArchive);
		asset.setExtractToSubdirectory(extractToSubdirectory);
		asset.setDevice(device);
		asset.setDownloaded(false);
		asset.setLocale(locale);
		asset.setQuality(quality);
		asset.setFileSizeOnServer(0);
		asset.setFileSizeUncompressed(0);
		asset.setVerified(false);
		asset.setDeploymentType(deployType);

		/*
		 * Let's see if the file already exists and if so, mark it as
		 * downloaded.
		 */
		if (new File(docsDir + "/" + fileName).exists()) {
			asset.setDownloaded(true);
		}

		currentLocalAssetCatalog.put(asset.getAssetName(), asset);
		if (DMOConstants.DEBUG_LOGGING) {
			Log.d(DMOConstants.TAG, asset.getAssetName() + " has been added to local catalog");
		}
	}

	public void appendNewServerAssetsToLocalAssetCatalog() {
		for (DMOAsset it : getServerAssetCatalog()) {
			if (isAssetListedInCatalogNamed(it.getAssetName()) == false) {
				String newestVersion = latestVersionForAssetNamed(it.getAssetName());
				// An asset is added to the local catalog only if it is not already listed and its
				// version string equals the latest version recorded for its name. An exact string
				// match is needed, not a numeric one.
				if (it.getAssetVersion().equals(newestVersion)) {
					getCurrentLocalAssetCatalog().put(it.getAssetName(), it);
				}
			}
		}
	}

	public DMOAsset assetNamed(String theAssetName) {
		return currentLocalAssetCatalog.get(theAssetName);
	}

	/**
	 * To convert the InputStream to String we use the
	 * BufferedReader.readLine() method. We iterate until the BufferedReader
	 * return null which means there's no more data to read. Each line will
	 * appended to a StringBuilder and returned as String.
	 */
	public String convertStreamToString(InputStream is) {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

	public void downloadAssetCatalogFromServerBuildAssetCatalog(boolean buildCatalog,
			final DMOAssetManagerDelegateProtocol delegate) {
		final String compURL = serverToUse() + "listassets/" + appName + kDeviceQueryParameter + device + "&language="
				+ locale + "&screenSize=" + sizeString + "&assetQuality=" + quality + "&api=" + kServerAPIVersion;

		if (DMOConstants.DEBUG_LOGGING) {
			Log.d(DMOConstants.TAG, "request uri: " + compURL);
		}

		// This flag limits catalog requests to one at a time. A call made while a request runs is
		// silently ignored, and the flag is cleared on both success and failure.
		if (jsonDownloadInProgress == false) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						jsonDownloadInProgress = true;
						// create HttpGet
						ConnectionHelper.getHttpGetRequest(compURL);
						if (DMOConstants.DEBUG_LOGGING) {
							Log.d(DMOConstants.TAG, "Connecting to Server...");
						}

						// make GET request to the given URL
						HttpClient httpClient = ConnectionHelper.getHttpClient();
						HttpEntity httpEntity = ConnectionHelper.getHttpEntity(compURL, httpClient);

						// A response without content is reported to the delegate as a failure.
						if (httpEntity != null) {
							// get response content and convert it to json
							InputStream is = httpEntity.getContent();
							String response = convertStreamToString(is);
							is.close();

							Log.d(DMOConstants.TAG, "Catalog data retrieved.");
							// Kill the connection
							httpEntity.consumeContent();
							httpClient.getConnectionManager().closeIdleConnections(15, TimeUnit.MILLISECONDS);
							// When HttpClient instance is no longer needed,
							// shut down the connection manager to ensure
							// immediate deallocation of all system resources
							httpClient.getConnectionManager().shutdown();

							JSONObject jsonObject = new JSONObject(response);
							if (DMOConstants.DEBUG_LOGGING) {
								Log.d(DMOConstants.TAG, "Server Response:" + jsonObject.toString());
							}
							assetCatalogDownloaded = true;
							jsonDownloadInProgress = false;
							// Process Asset List Data
							processAssetListServerData(buildCatalog, jsonObject);
							if (delegate != null) {
								delegate.assetManagerServerListDidFinishLoading();
							}
						} else {
							throw new IOException("The asset list response has no content");
						}
					} catch (JSONException e) {
						assetCatalogDownloaded = false;
						jsonDownloadInProgress = false;
						Log.e(DMOConstants.TAG, "Unable to get assetlist.", e);
						if (delegate != null) {
							delegate.assetManagerServerListDidFailWithError(new RuntimeException("Unable to get assetlist.", e));
						}
					} catch (Throwable e) {
						assetCatalogDownloaded = false;
						jsonDownloadInProgress = false;
						Log.e(DMOConstants.TAG, "Unable to get assetlist.", e);
						if (delegate != null) {
							delegate.assetManagerServerListDidFailWithError(new RuntimeException("Unable to get assetlist.", e));
						}
					}
				}
			}).start();
		}
	}

	public void downloadAssetNamed(String assetName, String key, final DMOAssetDownloaderDelegateProtocol delegate) {
		// getting latest version
		DMOAsset result = assetNamed(assetName);
		if (result != null) {
			this.downloadAssetNamed(assetName, result.getAssetVersion(), key, delegate);
		}
	}

	public void downloadAssetNamed(String assetName, String version, String key,
			final DMOAssetDownloaderDelegateProtocol delegate) {
		// For downloading asset from server
		final String compURL = serverToUse() + "downloadasset/" + appName + "/" + assetName + kDeviceQueryParameter + device
				+ "&language=" + locale + "&screenSize=" + sizeString + "&assetQuality=" + quality + "&assetVersion="
				+ version;
		if (DMOConstants.DEBUG_LOGGING) {
			Log.e(DMOConstants.TAG, "compURL: " + compURL);
		}

		// Check an asset from local catalog with assetName and assetVersion
		DMOAsset localAsset = currentLocalAssetCatalog.get(assetName);
		// If current local asset is not the same as specified one then find it
		// in server catalog
		DMOAsset result = null;
		// A catalog entry of the exact requested version is needed. When the local entry is
		// missing or differs, the server catalog entry replaces the local one before queuing. If
		// neither catalog has that version, this throws.
		if (localAsset == null || !localAsset.getAssetVersion().equals(version)) {
			for (DMOAsset dmoAsset : getServerAssetCatalog()) {
				if (dmoAsset.getAssetName().equals(assetName) && dmoAsset.getAssetVersion().equals(version)) {
					result = dmoAsset;
					currentLocalAssetCatalog.put(assetName, result);
					break;
				}
			}
			if (result == null) {
				throw new RuntimeException("Asset: " + assetName + " with version: " + version + " not found in server or local catalogs");
			}
		} else {
			result = localAsset;
		}

		// Generate Download Item
		String localFile = docsDir + "/" + result.getFileName();
		// The file name comes from server or catalog data. It is checked against the docs folder
		// before any download item is built, so an out-of-folder name throws here and nothing is
		// queued.
		if (!isWithinDocsDir(new File(localFile))) {
			throw new RuntimeException("Asset: " + assetName + " has a file name outside of the asset folder: " + result.getFileName());
		}

		DMOAssetDownloadItem item = new DMOAssetDownloadItem(compURL, localFile, result.isArchive(), result.extractToSubdirectory(),
				true, result.getFileSizeOnServer(), key);

		DMOAssetDownloader assetDownloader = new DMOAssetDownloader(item);
		assetDownloader.addDownloadListener(new DMOAssetDownloadListener() {			
			@Override
			public void onDownloadStarted(String key, DMOAssetDownloader asset) {
				currentDownload.put(key, asset);
				if (DMOConstants.DEBUG_LOGGING) {
					Log.d(DMOConstants.TAG, "Added Current Download. Total is " + currentDownload.size());
				}
				delegate.onAssetDownloadStarted(key);
			}
			
			@Override
			public void onDownloadProgressUpdate(String key, float value, long fileSize) {
				delegate.onAssetDownloadProgressUpdate(key, value);
				if (totalFileSize > 0) {
					totalDataDownloaded += value;
					// Progress is a whole percentage of the bytes reported so far against
					// totalFileSize. For example, 25,000,000 of 100,000,000 bytes gives 25. The
					// totalFileSize > 0 guard avoids division by zero when resumeDownloadingAssets
					// has not summed any sizes.
					float totalProgress = (int) (totalDataDownloaded * 100 / totalFileSize);
					if (DMOConstants.DEBUG_LOGGING) {
						Log.d(DMOConstants.TAG, " total downloadded " + totalProgress + "%, total data downloaded: "
								+ totalDataDownloaded + ", totalFileSize: " + totalFileSize + ", currentFileSize: "
								+ fileSize);
					}
					delegate.onAssetDownloadTotalProgressUpdate(totalProgress);
				}
			}
			
			@Override
			public void onDownloadFailed(String key, Exception e) {
				markAssetNamed(key, false);
				currentDownload.remove(key);
				delegate.onAssetDownloadFailed(key, e);
				if (currentDownload.size() == 0) {
					delegate.onAssetDownloadAllFinished();
				}
			}
			
			@Override
			public void onDownloadComplete(String key) {
				markAssetNamed(key, true);
				if (DMOConstants.DEBUG_LOGGING) {
					Log.d(DMOConstants.TAG, "Completed Current Download. Total is " + currentDownload.size());
				}
				delegate.onAssetDownloadComplete(key);
				currentDownload.remove(key);
				// The "all finished" callback fires whenever the active map becomes empty after a
				// completion. Any downloads still waiting in the queue are not counted here.
				if (currentDownload.size() == 0) {
					delegate.onAssetDownloadAllFinished();
				}
			}
			
			@Override
			public void onDownloadCancelled(String key) {
				currentDownload.remove(key);
				delegate.onAssetDownloadCancelled(key);				
			}
		});
		
		
		queue.offer(assetDownloader);
		if (DMOConstants.DEBUG_LOGGING) {
			Log.d(DMOConstants.TAG, assetName + " has been added to download queue");
		}
		resumeDownloadQueue();
	}

	public Map<String, DMOAssetDownloader> getCurrentDownload() {
		return currentDownload;
	}

	public HashMap<String, DMOAsset> getCurrentLocalAssetCatalog() {
		return currentLocalAssetCatalog;
	}

	public boolean getDownloadState() {
		return assetCatalogDownloaded;
	}

	public int getMinFileSpace() {
		return minFileSpace;
	}

	public boolean getNetworkUseWifiOnly() {
		return useWifiOnly;
	}

	public List<DMOAsset> getServerAssetCatalog() {
		return serverAssetCatalog;
	}

	/**
	 * Every key read here must be present, or a RuntimeException wrapping the JSONException is
	 * thrown. Sizes arrive as strings and are parsed as longs, so a non-numeric size throws
	 * NumberFormatException.
	 */
	public DMOAsset initDMOAssetFromAssetDict(JSONObject assetDict) {
		DMOAsset asset = new DMOAsset();
		try {
			asset.setScreenSize(assetDict.getString("screenSize"));
			asset.setDevice(assetDict.getString("device"));
			asset.setAssetName(assetDict.getString("asset"));
			asset.setFileName(assetDict.getString("fileName"));
			asset.setAssetVersion(assetDict.getString("assetVersion"));
			asset.setLocale(assetDict.getString("language"));
			asset.setQuality(assetDict.getString("assetQuality"));
			asset.setArchive(assetDict.getBoolean("archive"));
			asset.setExtractToSubdirectory(assetDict.getBoolean("extractToSubdirectory"));
			asset.setDownloaded(false);
			asset.setVerified(false);
			asset.setDeploymentType(DMOAsset.DMOAssetDeploymentType.AssetTypeRequired);
			asset.setUserAssetType(assetDict.getString("assetType"));

			long fileSizeOnServer = Long.parseLong(assetDict.getString("fileSize"));
			asset.setFileSizeOnServer(fileSizeOnServer);

			long fileSizeUncompressed = Long.parseLong(assetDict.getString("fileSizeUncompressed"));
			asset.setFileSizeUncompressed(fileSizeUncompressed);
		} catch (JSONException ex) {
			throw new RuntimeException("JSONException occured while create new DMOAsset from Json: "
					+ assetDict.toString(), ex);
		}
		return asset;
	}

	/**
	 * Returns true only when the file exists under the docs folder and its length equals fileSize
	 * exactly.
	 */
	public boolean isAssetFileDownloadedNamed(String fileName, long fileSize) {
		String filePath = docsDir + "/" + fileName;
		File file = new File(filePath);
		boolean result = true;

		// Does the file exist and if so, is the file being checked the same size
		// as what was in the asset catalog?
		if (file.exists() && file.length() == fileSize) {
			result = true;
			if (DMOConstants.DEBUG_LOGGING) {
				Log.d(DMOConstants.TAG, "FILE exist: " + fileName);
			}
		} else {
			result = false;
			if (DMOConstants.DEBUG_LOGGING) {
				Log.d(DMOConstants.TAG, "FILE doesn't exist: " + fileName);
			}
		}
		return result;
	}

	public boolean isAssetFileNamed(String fileName, String assetName) {
		String filePath = this.docsDir + "/" + fileName;
		File file = new File(filePath);

		long size = file.length();

		// A missing file also has length 0, so it is reported as not verified.
		if (size == 0) {
			return false;
		}

		// Grab the DMOAsset object from the currentLocalAssetCatalog for that
		// asset
		// Because this method is only going to be called if the asset exists in
		// the local asset
		// catalog. If it doesn't exist we return.
		long fileSizeUncompressed = 0;
		DMOAsset asset = this.assetNamed(assetName);
		if (asset != null) {
			fileSizeUncompressed = asset.getFileSizeUncompressed();
		}

		// If we didn't retrive the size from the asset or it is zero, then it
		// has
		// been in a weird state and we return false.
		if (fileSizeUncompressed == 0) {
			return false;
		}

		// If the sizes don't match, then we return false. Otherwise it is true.
		if (fileSizeUncompressed != size) {
			return false;
		} else {
			// On a size match the catalog entry itself is marked verified as a side effect.
			asset.setVerified(true);
			return true;
		}
	}

	public boolean isAssetListedInCatalogNamed(String assetName) {
		if (assetNamed(assetName) != null) {
			return true;
		}
		return false;
	}

	public boolean isNetworkReachable(Context context) {
		boolean isReachable = false;
		try {
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// In Wi-Fi-only mode only the Wi-Fi network counts. Otherwise a connected mobile or
			// Wi-Fi network makes this true. Any exception, such as a null NetworkInfo, yields
			// false.
			if (useWifiOnly) {
				NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				isReachable = wifi.isConnected();
			} else {
				NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (mobile != null) {
					isReachable = mobile.isConnected();
				}
				NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				isReachable = isReachable || wifi.isConnected();
			}
		} catch (Exception e) {
		}

		return isReachable;
	}

	public boolean isSufficientFileSpaceForAssetNamed(String assetName) {
		long unzipedFileSize = 0;
		DMOAsset asset = assetNamed(assetName);
		if (asset != null) {
			// Grab the DMOAsset object from the currentLocalAssetCatalog for
			// that asset.
			unzipedFileSize = asset.getFileSizeUncompressed();
		}

		// local var for stats
		StatFs stat = new StatFs(docsDir);
		// Both factors are cast to long before multiplying, so large volumes do not overflow int.
		long bytesAvailable = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();

		// finally return a checked value
		return bytesAvailable - unzipedFileSize >= (minFileSpace * 1024 * 1024);
	}

	public String latestVersionForAssetNamed(String assetName) {
		return serverVersionCatalog.get(assetName);
	}

	public void loadAssetCatalogDefaultPlist() {
		currentLocalAssetCatalog.clear();
	}

	protected void markAssetNamed(String assetName, boolean isDownloaded) {
		DMOAsset asset = currentLocalAssetCatalog.get(assetName);
		if (DMOConstants.DEBUG_LOGGING) {
			Log.d(DMOConstants.TAG, "markAssetNamed: " + assetName);
		}
		if (asset != null) {
			asset.setDownloaded(isDownloaded);
			if (DMOConstants.DEBUG_LOGGING) {
				Log.d(DMOConstants.TAG, "isDownloaded: " + isDownloaded);
			}
		}
	}

	public void markDownloadStatusOfAssetNamed(String name, boolean status) {
		DMOAsset asset = this.assetNamed(name);
		if (asset != null) {
			asset.setDownloaded(status);
		}
	}

	public int pendingDownloads() {
		return queue.size();
	}

	/**
	 * Removes the asset from the local catalog and, if removeFile is set,
	 * the file associated with it.
	 */
	public void removeCatalogAssetNamed(String name, boolean removeFile) {
		// The name must be in the local catalog, because asset is dereferenced without a null
		// check.
		DMOAsset asset = this.assetNamed(name);
		String fileName = asset.getFileName();
		currentLocalAssetCatalog.remove(name);
		if (removeFile) {
			this.removeDownloadedAssetFileNamed(fileName);
		}
	}

	/**
	 * Does NOT remove the entry in the catalog, only the physical file
	 * associated with it.
	 */
	public void removeDownloadedAssetFileNamed(String fileName) {
		File file = new File(docsDir + "/" + fileName);
		// This uses the same containment rule as downloads. A name resolving outside the docs
		// folder is logged and left in place rather than deleted.
		if (!isWithinDocsDir(file)) {
			Log.e(DMOConstants.TAG, fileName + " is outside of the asset folder and has not been deleted");
			return;
		}
		file.delete();
		if (DMOConstants.DEBUG_LOGGING) {
			Log.d(DMOConstants.TAG, fileName + " has been deleted");
		}
	}

	/**
	 * This clears the current catalog first. Each line must hold every key below in this
	 * order-independent "key=value," form, ending with "isVerified=...]". A missing key or comma
	 * makes indexOf return -1 and substring throw, leaving the catalog partly restored.
	 */
	public void restoreLocalAssetCatalogStateFromFileAtPath(String path) throws IOException {
		currentLocalAssetCatalog.clear();

		File file = new File(path);
		BufferedReader reader = new BufferedReader(new FileReader(file));
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				DMOAsset asset = new DMOAsset();
				// add keys to dictionary
				int beginIndex;
				int endIndex;
				// asset
				beginIndex = (line.indexOf("asset=") + 6);
				endIndex = (line.indexOf(",", beginIndex));
				asset.setAssetName(line.substring(beginIndex, endIndex));

				// ver
				beginIndex = (line.indexOf("ver=") + 4);
				endIndex = (line.indexOf(",", beginIndex));
				asset.setAssetVersion(line.substring(beginIndex, endIndex));

				// quality
				beginIndex = (line.indexOf("quality=") + 8);
				endIndex = (line.indexOf(",", beginIndex));
				asset.setQuality(line.substring(beginIndex, endIndex));

				// type
				beginIndex = (line.indexOf("type=") + 5);
				endIndex = (line.indexOf(",", beginIndex));
				asset.setUserAssetType(line.substring(beginIndex, endIndex));

				// device
				beginIndex = (line.indexOf("device=") + 7);
				endIndex = (line.indexOf(",", beginIndex));
				asset.setDevice(line.substring(beginIndex, endIndex));

				// name
				beginIndex = (line.indexOf("name=") + 5);
				endIndex = (line.indexOf(",", beginIndex));
				asset.setFileName(line.substring(beginIndex, endIndex));

				// size
				beginIndex = (line.indexOf("size=") + 5);
				endIndex = (line.indexOf(",", beginIndex));
				asset.setFileSizeOnServer(Long.parseLong(line.substring(beginIndex, endIndex)));

				// sizeUncomp
				beginIndex = (line.indexOf("sizeUncomp=") + 11);
				endIndex = (line.indexOf(",", beginIndex));
				asset.setFileSizeUncompressed(Long.parseLong(line.substring(beginIndex, endIndex)));

				// language
				beginIndex = (line.indexOf("language=") + 9);
				endIndex = (line.indexOf(",", beginIndex));
				asset.setLocale(line.substring(beginIndex, endIndex));

				// screenSize
				beginIndex = (line.indexOf("screenSize=") + 11);
				endIndex = (line.indexOf(",", beginIndex));
				asset.setScreenSize(line.substring(beginIndex, endIndex));

				// isArchive
				beginIndex = (line.indexOf("isArchive=") + 10);
				endIndex = (line.indexOf(",", beginIndex));
				asset.setArchive(Boolean.parseBoolean(line.substring(beginIndex, endIndex)));

				// extractToSubdirectory
				beginIndex = (line.indexOf("extractToSubdirectory=") + 22);
				endIndex = (line.indexOf(",", beginIndex));
				asset.setExtractToSubdirectory(Boolean.parseBoolean(line.substring(beginIndex, endIndex)));

				// isDownloaded
				beginIndex = (line.indexOf("isDownloaded=") + 13);
				endIndex = (line.indexOf(",", beginIndex));
				asset.setDownloaded(Boolean.parseBoolean(line.substring(beginIndex, endIndex)));

				// isVerified
				beginIndex = (line.indexOf("isVerified=") + 11);
				endIndex = (line.indexOf("]", beginIndex));
				asset.setVerified(Boolean.parseBoolean(line.substring(beginIndex, endIndex)));

				currentLocalAssetCatalog.put(asset.getAssetName(), asset);
			}
		} finally {
			reader.close();
		}

		if (DMOConstants.DEBUG_LOGGING) {
			Log.d(DMOConstants.TAG, "Local Catalog restored from " + path);
		}
	}

	public void resumeDownloadQueue() {
		// Asynchronous Implementation
		// Set under the queue's lock, so a loop that has just found the queue empty cannot clear
		// it again after a new asset was queued.
		synchronized (queue) {
			contDl = true;
		}
		// The looper thread assigns the handler shortly after the constructor starts it.
		while (handler == null) {
			Thread.yield();
		}

		// This posts to the looper thread's handler. The loop keeps starting queued downloaders
		// while fewer than maximumDownloads are active, and it ends once the queue is empty or
		// contDl is cleared. Slots free up only when the listener removes keys from
		// currentDownload.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// This is a busy loop. It spins without sleeping while the queue is non-empty and
				// the active count is at the limit, and it exits only through contDl.
				while (contDl) {
					if (currentDownload.size() < maximumDownloads) {
						if (queue.peek() != null) {
							DMOAssetDownloader downloader = queue.poll();
							downloader.startDownload();
						}
					}
					synchronized (queue) {
						if (queue.peek() == null) {
							contDl = false;
						}
					}
				}
			}});

		if (DMOConstants.DEBUG_LOGGING) {
			Log.d(DMOConstants.TAG, "Downloads Resumed: ");
			for (DMOAssetDownloader d : queue) {
				Log.d(DMOConstants.TAG, d.getItem().getUserInfo());
			}
		}
	}
	
	/**
	 *  Call this to resume downloading for assets that weren't completely downloaded.
	 */
	public int resumeDownloadingAssets(DMOAssetDownloaderDelegateProtocol delegate){
		Log.i("", "Resume downloading.");
		int numOfPendingAssets = 0;
		try{
			
			Collection<DMOAsset> localAssetsCollection = getCurrentLocalAssetCatalog().values();
			
			if (DMOConstants.DEBUG_LOGGING) {
				Log.d(DMOConstants.TAG, "local catalog size: " + localAssetsCollection.size());
			}
			
			// Every asset in the local catalog that is not marked downloaded is queued under its
			// own asset name as the key. Its server size is added to totalFileSize, which feeds
			// total progress.
			for (DMOAsset dmoAsset : localAssetsCollection) {
				if (dmoAsset.isDownloaded() == false) {
					if (DMOConstants.DEBUG_LOGGING) {
						Log.d(DMOConstants.TAG, "fileName: " + dmoAsset.getFileName());
					}
					
					// An asset that cannot be queued is reported to the delegate, and the rest are
					// still queued.
					try {
						downloadAssetNamed(dmoAsset.getAssetName(), dmoAsset.getAssetVersion(), dmoAsset.getAssetName(), delegate);
					} catch (RuntimeException e) {
						delegate.onAssetDownloadFailed(dmoAsset.getAssetName(), e);
						continue;
					}
					numOfPendingAssets += 1;
	
					totalFileSize += dmoAsset.getFileSizeOnServer();
				}
			}
		} catch (Exception e) {
		} finally {
			totalNumberOfAssetsToDownload = numOfPendingAssets;
		}
		return numOfPendingAssets;
	}

	public void saveLocalAssetCatalogStateToFileAtPath(String path) throws IOException {
		File file = new File(path);
		BufferedWriter writer = new BufferedWriter(new FileWriter(file));

		Collection<DMOAsset> values = currentLocalAssetCatalog.values();
		try {
			for (DMOAsset obj : values) {
				// Each catalog entry is written as one line using its description(), which must
				// produce the key=value format read back by
				// restoreLocalAssetCatalogStateFromFileAtPath.
				writer.write(obj.description());
				writer.write("\r\n");
				writer.flush();
			}
		} finally {
			writer.close();
		}

		if (DMOConstants.DEBUG_LOGGING) {
			Log.d(DMOConstants.TAG, "Local Catalog saved to " + path);
		}
	}

	// Returns true if the server asset version is greater than the local asset
	// version, or if there is no local asset yet.
	// False means that this asset will be skipped over because it is the
	// same version as the local one OR the local version is ahead of it.
	public boolean serverHasNewerVersionForAssetNamed(String assetName) {
		boolean returnVal = false;
		try {
			String localAssetVersion = null;
			DMOAsset asset = assetNamed(assetName);

			// this is the version we are looking to download from the server
			String serverVersion = latestVersionForAssetNamed(assetName);
			// With no server version the result is false even if no local asset exists. A version
			// that cannot be parsed makes the catch return true.
			if (serverVersion != null) {
				// if we didn't retrive a local version or one can't be found
				// then we return yes, because we need to download it for the
				// first
				// time.
				if (asset == null && serverVersion != null) {
					returnVal = true;
				} 
				else {
					localAssetVersion = asset.getAssetVersion();
					double localVersion_numerical = Double.parseDouble(localAssetVersion);
					double serverVersion_numerical = Double.parseDouble(serverVersion);
					if (!(localVersion_numerical >= serverVersion_numerical)) {
						// if the local version is not ahead or the same, return yes
						returnVal = true;
					}
				}
			} else {
				returnVal = false;
			}
		} catch (Exception e) {
			returnVal = true;
		}
		return returnVal;
	}

	public void setMaxConcurrentDownloads(int val) {
		maximumDownloads = val;
	}

	public void setMinFileSpace(int value) {
		this.minFileSpace = value;
	}

	public void setNetworkUseWifiOnly(boolean value) {
		this.useWifiOnly = value;
	}

	public void stopAllDownloads() {
		// Asynchronous Implementation
		queue.clear();
		// The active downloaders are copied before cancelling, because cancellation callbacks
		// remove entries from currentDownload during iteration.
		ArrayList<DMOAssetDownloader> assetDownloaders= new ArrayList<DMOAssetDownloader>(currentDownload.values());
		for (DMOAssetDownloader downloader : assetDownloaders) {
			downloader.cancelDownload();
		}		
		currentDownload.clear();

		if (DMOConstants.DEBUG_LOGGING) {
			Log.d(DMOConstants.TAG, "Downloads Resumed: ");
			for (DMOAssetDownloader d : queue) {
				Log.d(DMOConstants.TAG, "Queued Downloads Cancelled");
			}
		}
	}

	/**
	 * This only clears contDl. Downloads already started keep running, and queued ones stay in the
	 * queue until resumeDownloadQueue is called.
	 */
	public void suspendDownloadQueue() {
		// Asynchronous Implementation
		contDl = false;

		if (DMOConstants.DEBUG_LOGGING) {
			Log.d(DMOConstants.TAG, "Downloads Suspended");
			for (DMOAssetDownloader d : queue) {
				Log.d(DMOConstants.TAG, d.getItem().getUserInfo());
			}
		}
	}

	public void useStagingServer(boolean value) {
		useStagingServer = value;
	}

	/**
	 * Returns true only when the canonical path of the file lies under the canonical docs folder.
	 * Canonical paths resolve ".." segments and symbolic links first, so a file name such as
	 * "../x" that leaves the folder gives false. Any IOException also gives false, which callers
	 * treat as outside the folder.
	 */
	private boolean isWithinDocsDir(File file) {
		try {
			String base = new File(docsDir + "/").getCanonicalPath();
			// The separator is appended so that a sibling folder sharing a prefix does not match.
			// For example, with base "/data/docs/", the path "/data/docs2/a" is rejected, while a
			// bare "/data/docs" prefix would accept it.
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
}
