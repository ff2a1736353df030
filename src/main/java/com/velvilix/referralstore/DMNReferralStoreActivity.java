/*
 * Hosts the referral store web page in a full-screen WebView and connects it to the host app.
 * onCreate reads the launch extras, replacing missing or invalid URLs with built-in ones, and
 * builds a cached device and user entity. It then creates the WebView and either loads a bundled
 * offline page or fetches a JSON config, loading the boot URL once that fetch succeeds or fails.
 * When the boot page finishes, the inner WebViewClient passes the stored config to the page's
 * getGCSData script, rewriting its storeURL in one case. Navigations whose URL contains the
 * analytics marker become analytics events, and market links are opened through an Intent.
 */
package com.velvilix.referralstore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.disneymobile.analytics.DMOAnalytics;
import com.velvilix.referralstore.entities.DMNAnalyticsEntity;
import com.velvilix.referralstore.entities.DMNReferralStoreEntity;
import com.velvilix.referralstore.utils.DMNReferralStoreUtils;
import com.velvilix.referralstore.utils.HttpCallback;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the Referral Store in a new activity.
 * 
 *          This class is responsible for any operation in the activity and making the needed connections between the website (Referral Store) and the host app.
 * 
 */
@SuppressLint("SetJavaScriptEnabled")
public class DMNReferralStoreActivity extends Activity {

	/**
	 * Tag used by logDebug and logError; the analytics-version messages use their own tag.
	 */
	private static final String TAG = "ReferralStore";
	/**
	 * Intent extra keys read by initDataFromIntent; whoever starts this activity puts its values
	 * under these names.
	 */
	public static final String BOOT_URL = "boot_url";
	public static final String GCS_URL = "gcs_url";
	public static final String DMO_USER_ID = "dmo_user_id";
	public static final String DISNEY_ID = "disney_id";
	public static final String APP_ID = "app_id";

	private String bootUrl;
	private String gcsUrl;
	private String dmoUserId;
	private String disneyId;
	/**
	 * Sent as player_id in analytics; null when neither id extra is given, in which case player_id
	 * is left out.
	 */
	private String disneyUserId;
	private String appId;
	/**
	 * Raw body from the config success callback; it stays null on failure, which makes
	 * onPageFinished skip the script call.
	 */
	private String jsonString;

	/**
	 * logDebug writes to the log only while this is true.
	 */
	private boolean enableDebugLog;
	private WebView referralStoreWebView;
	private ProgressDialog progressBar;
	private DMNReferralStoreEntity referralStoreEntity;

	/**
	 * Reads the launch parameters from the intent extras </br> and falls back to defaults for missing or invalid ones.
	 */
	private void initDataFromIntent() {
		// Each URL is checked on its own: a missing or invalid value is replaced by the built-in
		// address, and every problem is gathered into one error log line instead of stopping the
		// launch.
		if (getIntent().getExtras() != null) {
			bootUrl = getIntent().getExtras().getString(BOOT_URL);
			gcsUrl = getIntent().getExtras().getString(GCS_URL);
			dmoUserId = getIntent().getExtras().getString(DMO_USER_ID);
			disneyId = getIntent().getExtras().getString(DISNEY_ID);
			appId = getIntent().getExtras().getString(APP_ID);
		}

		StringBuffer errorBuffer = new StringBuffer();
		if (bootUrl == null) {
			bootUrl = "http://cdn.referralstore.example/mobilenetwork/referralstore/bootstrap/";
			errorBuffer.append("boot_url is missing. \n");
		}
		else {
			if (!URLUtil.isValidUrl(bootUrl)) {
				bootUrl = "http://cdn.referralstore.example/mobilenetwork/referralstore/bootstrap/";
				errorBuffer.append("Invalid bootUrl. \n");
			}
		}

		if (gcsUrl == null) {
			gcsUrl = "https://api.referralstore.example/mobilenetwork/referralstore/v1/config";
			errorBuffer.append("gcs_url is missing. \n");
		}
		else {
			if (!URLUtil.isValidUrl(gcsUrl)) {
				gcsUrl = "https://api.referralstore.example/mobilenetwork/referralstore/v1/config";
				errorBuffer.append("Invalid gcs_url. \n");
			}
		}
		// Example: id extra "abc" with user id "u1" gives "abc"; only user id "u1" gives "u1".
		disneyUserId = disneyId == null ? dmoUserId : disneyId;
		if (appId == null) {
			appId = "com.disney.referralstore";
		}
		if (errorBuffer.length() > 0) {
			logError("Initialization error:Missing parameters - " + errorBuffer.toString());
		}
	}

	/**
	 * This function creates the webView and sets: </br> WebViewSettings </br> WebChromeClient.
	 */

	private void initWebView() {
		// The view is built in code and becomes the whole content view; JavaScript must be on for
		// the javascript:getGCSData call in onPageFinished to run.
		referralStoreWebView = new WebView(this);
		referralStoreWebView.getSettings().setJavaScriptEnabled(true);
		referralStoreWebView.getSettings().setDomStorageEnabled(true);
		referralStoreWebView.getSettings().setAllowFileAccess(true);
		referralStoreWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		setContentView(referralStoreWebView);
		referralStoreWebView.setWebChromeClient(new WebChromeClient());
	}

	/**
	 * This functions loads offline page when the app is offline.
	 */
	private void loadOfflinePage() {
		// Loads a page bundled in the app's assets, so it shows without a connection.
		referralStoreWebView.loadUrl("file:///android_asset/offline.html");
	}

	/**
	 * Loads the given URL in the web view on the UI thread.
	 * 
	 * @param url
	 */
	private void loadUrlInWebView(final String url) {
		// Posts the load to the UI thread, since WebView methods must run there and this is called
		// from the config callback.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				referralStoreWebView.loadUrl(url);
				logDebug("Loading URL:" + url);
			}
		});
	}

	private void logDebug(String message) {
		if (enableDebugLog)
			Log.d(TAG, message);
	}

	private void logError(String message) {
		Log.e(TAG, message);
	}

	/**
	 * This method initializes and returns the global Webstore's Entity to those who needs it.</br> </br> This entity has both generic information such as value of User-Agent string and language of the
	 * phone as well as the information coming directly from host app (such as disney_id, gcs_url, etc.)
	 * 
	 * @return
	 */
	public DMNReferralStoreEntity initalizeEntity() {
		// Built once and cached, so later calls return the same object even if fields change;
		// initDataFromIntent must run first for the URL and ids to be copied in. Language reads
		// like "en-US" and dimensions like "1080X1920".
		if (referralStoreEntity == null) {
			String deviceType = isTablet(getApplicationContext()) ? "Tablet" : "Phone";
			referralStoreEntity = new DMNReferralStoreEntity();
			// A throwaway WebView is created only to read the default User-Agent string.
			referralStoreEntity.setUserAgentStr(new WebView(this).getSettings().getUserAgentString());
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			referralStoreEntity.setLanguage(Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
			referralStoreEntity.setPixelDensity(metrics.densityDpi + "");
			referralStoreEntity.setDeviceType(deviceType);
			referralStoreEntity.setDimensions(metrics.widthPixels + "X" + metrics.heightPixels);
			referralStoreEntity.setHeight(metrics.heightPixels);
			referralStoreEntity.setWidth(metrics.widthPixels);
			referralStoreEntity.setLocation(Locale.getDefault().getCountry());

			referralStoreEntity.setGcsUrl(gcsUrl);
			referralStoreEntity.setDmoUserId(dmoUserId);
			referralStoreEntity.setDisneyId(disneyId);
			referralStoreEntity.setAppId(appId);
		}
		return referralStoreEntity;
	}

	/**
	 * This method checks if the device is Tablet or not
	 * 
	 * @param context
	 * @return
	 */
	public boolean isTablet(Context context) {
		// Masks the screen-size bits of screenLayout; large and xlarge count as tablet, small and
		// normal as phone.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * This function logs the analytics data.
	 * 
	 * @param isFromDirectCall true for direct boot url call
	 * @param data analytics data
	 */
	public void logAnalyticsData(boolean isFromDirectCall, DMNAnalyticsEntity data) {
		try {
			// Base fields shared by both paths; referralStoreEntity must already exist, otherwise
			// getLanguage throws and the catch below logs it and nothing is sent.
			Map<String, String> analyticsData = new HashMap<String, String>();
			if (disneyUserId != null) {
				analyticsData.put("player_id", disneyUserId);
			}
			analyticsData.put("locale", referralStoreEntity.getLanguage());
			analyticsData.put("placement", "More_Disney");
			analyticsData.put("referralstore_version", "01.02.02");

			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			// Uses the current display size: 1920 wide by 1080 high gives Landscape, equal sides
			// give Portrait.
			analyticsData.put("orientation", displaymetrics.heightPixels < displaymetrics.widthPixels ? "Landscape" : "Portrait");

			// A direct call marks the store opening with a fixed creative, the boot URL and type
			// Tap. Otherwise non-null fields from the page override the defaults, type falls back
			// to Tap, and a null data object sends only the base fields.
			if (isFromDirectCall) {
				analyticsData.put("creative", "Main_Button");
				analyticsData.put("url", bootUrl);
				analyticsData.put("type", "Tap");
			}
			else {
				if (data != null) {
					analyticsData.put("type", (data.getType() != null) ? data.getType() : "Tap");
					if (data.getCreative() != null)
						analyticsData.put("creative", data.getCreative());
					if (data.getPlacement() != null)
						analyticsData.put("placement", data.getPlacement());
					if (data.getOffer() != null)
						analyticsData.put("offer", data.getOffer());
					if (data.getGrossRevenue() != null)
						analyticsData.put("gross_revenue", data.getGrossRevenue());
					if (data.getCurrency() != null)
						analyticsData.put("currency", data.getCurrency());
					if (data.getMessage() != null)
						analyticsData.put("message", data.getMessage());
					if (data.getUrl() != null)
						analyticsData.put("url", data.getUrl());
				}
			}
			logEvent("ad_action", analyticsData);
			logDebug("Analytics Data:" + analyticsData);
		}
		catch (IllegalStateException e) {
			logError(e.getMessage());
		}
		catch (Exception ex) {
			logError(ex.getMessage());
		}
	}

	public void logEvent(String eventName, Map<String, String> data) {
		try {
			DMOAnalytics analytics = DMOAnalytics.sharedAnalyticsManager();
			// A null or empty map sends the bare event name; otherwise the map becomes the JSON
			// context. NoSuchMethodError is caught so an analytics library without these methods
			// does not crash the activity.
			if (data == null || data.size() == 0) {
				analytics.logAnalyticsEvent(eventName);
			}
			else {
				JSONObject eventCtx = new JSONObject(data);
				analytics.logAnalyticsEventWithContext(eventName, eventCtx);
			}
		}
		catch (NoSuchMethodError e) {
			Log.e("DMOAnalytics Version", "EXCEPTION: DMOAnaltyics version should be greater than 3.1.5");
		}
	}

	/**
	 * <ol>
	 * <li>Checks the DMOAnalytics version.</li>
	 * <li>This functions gets hosting app's information and sets it in the appropriate variables.</li>
	 * <li>Creating UI and handling the WebView.</li>
	 * <li>Checking Network & get config Json from GCS, then load the boot url in webview.</li>
	 * <li>Logs the analytics event for opening the store.</li>
	 * </ol>
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try {
			String versionNumber = "3.1.8";
			if (versionNumber != null) {
				// Splits on '.' or '+': "3.1.8" gives three parts read as 3.18, above 3.15, so
				// nothing is logged; a two-part "3.1" reads as 3.1 and logs. Any parse exception
				// returns from onCreate before the store loads.
				String[] checkVersion = versionNumber.split("[.+]");
				if (checkVersion.length == 2 && (Float.valueOf(checkVersion[0] + "." + checkVersion[1]).floatValue()) <= 3.15)
					Log.e("DMOAnalytics Version", "DMOAnaltyics version should be greater than 3.1.5");
				if (checkVersion.length == 3 && (Float.valueOf(checkVersion[0] + "." + checkVersion[1] + checkVersion[2]).floatValue()) <= 3.15)
					Log.e("DMOAnalytics Version", "DMOAnaltyics version should be greater than 3.1.5");
			}
		}
		catch (Exception e) {
			Log.e("DMOAnalytics Version", "EXCEPTION: DMOAnaltyics version should be greater than 3.1.5");
			return;
		}
		// setup Parameters
		initDataFromIntent();

		// generate data entity for analytics
		initalizeEntity();

		// Initialize webview
		initWebView();

		// check network connectivity
		if (!DMNReferralStoreUtils.checkNetworkConnection(getBaseContext())) {
			// loading offline page
			loadOfflinePage();
			logDebug("www.downloads.example");
		}

		else {

			// Only this branch sets the WebViewClient and loads a page, after the config fetch
			// returns. On failure bootUrl itself is replaced, so onPageFinished matches the
			// fallback URL while jsonString stays null.
			if (DMNReferralStoreConstants.ENABLE_GCS_JSON_CALL) {
				progressBar = ProgressDialog.show(this, null, "Loading...");
				progressBar.setCancelable(true);
				referralStoreWebView.setWebViewClient(new ReferralStoreWebViewClient());
				DMNReferralStoreUtils.getConfigGCSJSON(DMNReferralStoreActivity.this, referralStoreEntity, new HttpCallback() {
					@Override
					public void onSuccess(String response) {
						jsonString = response;
						loadUrlInWebView(bootUrl);
						logDebug("GCS:" + response);
					}

					@Override
					public void onFailure(String error) {
						bootUrl = "http://cdn.referralstore.example/mobilenetwork/referralstore/default_store/";
						loadUrlInWebView(bootUrl);
						logError("Error in Getting GCS:" + error);
					}
				});
			}
			// Logged right after the request starts, before any page loads, and also when the
			// config flag is off; the offline path logs nothing.
			logAnalyticsData(true, null);
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing before super keeps the dialog's window from leaking when the activity is
		// destroyed.
		if (progressBar != null && progressBar.isShowing()) {
			progressBar.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * 
	 * This class overrides the onPageFinished and shouldOverrideUrlLoading methods.</br> Passes the GCS Json to the page and intercepts analytics and market URLs.
	 * 
	 */
	private class ReferralStoreWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			if (progressBar != null && progressBar.isShowing()) {
				progressBar.dismiss();

			}
			if (DMNReferralStoreConstants.ENABLE_GCS_JSON_CALL) {
				// Only pages whose URL contains bootUrl receive the config, and only after a
				// successful fetch.
				if (url.contains(bootUrl) && jsonString != null) {
					String[] splitedUrl = bootUrl.split("[/]+");
					if (splitedUrl.length > 0 && !jsonString.contains(splitedUrl[1])) {
						splitedUrl[(splitedUrl.length - 1)] = "storefronts";
						int count = 0;
						StringBuffer urlBuffer = new StringBuffer();
						for (String part : splitedUrl) {
							if (count == 0) {
								urlBuffer.append(part + "//");
								count++;
							}
							else
								urlBuffer.append(part + "/");
						}
						try {
							JSONObject object = new JSONObject(jsonString);
							String[] storeURL = object.get("storeURL").toString().split("[/]+");
							object.put("storeURL", urlBuffer.append(storeURL[storeURL.length - 1] + "/").toString());
							// The whole config is passed as a JSON literal argument to the page's
							// getGCSData function.
							referralStoreWebView.loadUrl("javascript:getGCSData(" + object.toString() + ");");
						}
						catch (JSONException e) {
							logError(e.getMessage());
						}
					}
					else {
						try {
							JSONObject object = new JSONObject(jsonString);
							referralStoreWebView.loadUrl("javascript:getGCSData(" + object.toString() + ");");
						}
						catch (JSONException e) {
							logError(e.getMessage());
						}
					}
				}
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from navigating: analytics URLs are consumed after
			// logging, and market links are handed to another activity.
			boolean shouldLoad = true;
			if (url.contains("dmoanalytics")) {
				Uri uri = Uri.parse(url);
				DMNAnalyticsEntity analyticsData = new DMNAnalyticsEntity();
				analyticsData.setPlayerId(uri.getQueryParameter("player_id"));
				analyticsData.setPlacement(uri.getQueryParameter("placement"));
				analyticsData.setCreative(uri.getQueryParameter("creative"));
				analyticsData.setOffer(uri.getQueryParameter("offer"));
				analyticsData.setType(uri.getQueryParameter("type"));
				analyticsData.setGrossRevenue(uri.getQueryParameter("gross_revenue"));
				analyticsData.setCurrency(uri.getQueryParameter("currency"));
				analyticsData.setLocale(uri.getQueryParameter("locale"));
				analyticsData.setMessage(uri.getQueryParameter("message"));
				analyticsData.setUrl(uri.getQueryParameter("url"));
				logAnalyticsData(false, analyticsData);
			}
			else if (url.contains("market://")) {
				// If no installed app handles the market scheme, the error is logged and the
				// current page stays.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
					logError(e.getMessage());
				}
			}
			else {
				// The platform default returns false, letting the WebView load the URL itself.
				shouldLoad = super.shouldOverrideUrlLoading(view, url);
			}
			return shouldLoad;
		}

	}
}
