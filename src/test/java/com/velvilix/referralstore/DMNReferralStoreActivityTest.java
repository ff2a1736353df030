/*
 * Opens DMNReferralStoreActivity as the game does and against StubServer: the config request's
 * answer decides the boot page loaded into the WebView, and once that page reports finished the
 * config is handed to it as a javascript:getGCSData call. It also covers a missing config URL, a
 * failing config, the offline page and the links the store intercepts for analytics and market
 * installs. Each test starts with Wi-Fi connected and an empty log.
 */
package com.velvilix.referralstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.PrinoNor.JakeTreasureTrek.NeverLandRun;
import com.velvilix.referralstore.utils.DMNReferralStoreUtils;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DMNReferralStoreActivityTest {

	/**
	 * A boot URL on the referralstore.example host, used when a test opens the store directly
	 * rather than through the game.
	 */
	static final String STORE_BOOT = "http://cdn.referralstore.example/mobilenetwork/referralstore/bootstrap/";
	@ClassRule
	public static StubServer server = new StubServer();
	NeverLandRun game;

	@Before
	public void startGame() {
		ShadowLog.clear();
		game = Robolectric.buildActivity(NeverLandRun.class).setup().get();
		setWifi(NetworkInfo.State.CONNECTED, NetworkInfo.DetailedState.CONNECTED);
	}

	/** Wi-Fi as a device reports it, with its type name. */
	static void setWifi(NetworkInfo.State state, NetworkInfo.DetailedState detail) {
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state);
		// newInstance takes no type name, so mTypeName is set to WIFI by reflection.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
	}

	DMNReferralStoreActivity openStore(Intent intent) {
		return Robolectric.buildActivity(DMNReferralStoreActivity.class, intent).setup().get();
	}

	Intent storeIntent(String... extras) {
		Intent intent = new Intent(game, DMNReferralStoreActivity.class);
		// Extras come as key, value pairs: storeIntent(BOOT_URL, STORE_BOOT, APP_ID,
		// "no.such.product") adds two, and an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return intent;
	}

	static WebView webView(DMNReferralStoreActivity store) {
		return (WebView) shadowOf(store).getContentView();
	}

	/** The URL the page loads once the config request has answered. */
	static String waitForPage(DMNReferralStoreActivity store) throws InterruptedException {
		// Waits up to 10 s, idling the main looper each turn so work posted back from the config
		// request's thread can load the page.
		for (int waited = 0; waited < 100 && shadowOf(webView(store)).getLastLoadedUrl() == null; waited++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return shadowOf(webView(store)).getLastLoadedUrl();
	}

	/** The page finishes loading the boot URL; returns what the store then loads into it. */
	static String finishPage(DMNReferralStoreActivity store, String url) {
		// Calls onPageFinished directly; the store answers by loading the config into the page.
		WebViewClient client = shadowOf(webView(store)).getWebViewClient();
		client.onPageFinished(webView(store), url);
		return shadowOf(webView(store)).getLastLoadedUrl();
	}

	/**
	 * Substring match, since the analytics lines hold whole JSON objects.
	 */
	static boolean logged(String tag, String part) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(part)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void theGameOpensTheStoreWithItsConfig() throws Exception {
		// The game's store button starts the store with the boot URL, the config URL and the user
		// ID 11111 as extras.
		NeverLandRun.onMoreDisneyButton();
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(NeverLandRun.BOOT_STRAP_URL, intent.getStringExtra(DMNReferralStoreActivity.BOOT_URL));
		assertEquals("https://api.example/mobilenetwork/referralstore/v1/config",
				intent.getStringExtra(DMNReferralStoreActivity.GCS_URL));
		assertEquals("11111", intent.getStringExtra(DMNReferralStoreActivity.DMO_USER_ID));

		DMNReferralStoreActivity store = openStore(intent);
		assertEquals(NeverLandRun.BOOT_STRAP_URL, waitForPage(store));
		// The config URL gains query parameters: the store version 01.02.02, an empty device_id,
		// the product id and a view height that depends on the screen.
		assertTrue(DMNReferralStoreUtils.GCSURL.startsWith("https://api.example/mobilenetwork/referralstore/v1/config"
				+ "?referralstore_version=01.02.02&device_id=&product_id=com.disney.referralstore&view_height="));
		// Opening from the game logs a Tap on Main_Button and no ReferralStore line.
		assertTrue(logged("DMOAnalytics", "\"creative\":\"Main_Button\""));
		assertTrue(logged("DMOAnalytics", "\"type\":\"Tap\""));
		assertTrue(ShadowLog.getLogsForTag("ReferralStore").isEmpty());

		// The config goes in as JSON with each / escaped as \/.
		assertEquals("javascript:getGCSData({\"storeURL\":"
				+ "\"http:\\/\\/cdn.example\\/mobilenetwork\\/referralstore\\/storefronts\\/main\\/\",\"title\":\"More games\"});",
				finishPage(store, NeverLandRun.BOOT_STRAP_URL));
	}

	@Test
	public void aMissingConfigUrlFallsBackAndAConfigNamingTheBootHostIsPassedAsItIs() throws Exception {
		// Without GCS_URL the store logs that it is missing, falls back to a config URL on
		// api.referralstore.example and still loads STORE_BOOT.
		DMNReferralStoreActivity store = openStore(storeIntent(DMNReferralStoreActivity.BOOT_URL, STORE_BOOT));
		assertTrue(logged("ReferralStore", "gcs_url is missing"));
		assertEquals(STORE_BOOT, waitForPage(store));
		assertTrue(DMNReferralStoreUtils.GCSURL.startsWith("https://api.referralstore.example/"));
		assertEquals("javascript:getGCSData({\"storeURL\":\"http:\\/\\/cdn.referralstore.example\\/mobilenetwork"
				+ "\\/referralstore\\/storefronts\\/main\\/\",\"title\":\"More games\"});", finishPage(store, STORE_BOOT));
	}

	@Test
	public void aConfigFailureLoadsTheDefaultStore() throws Exception {
		// An unknown product id makes the config request fail, so the store loads default_store
		// beside the boot path: .../referralstore/bootstrap/ becomes
		// .../referralstore/default_store/.
		DMNReferralStoreActivity store = openStore(storeIntent(DMNReferralStoreActivity.BOOT_URL, STORE_BOOT,
				DMNReferralStoreActivity.APP_ID, "no.such.product"));
		assertEquals("http://cdn.referralstore.example/mobilenetwork/referralstore/default_store/", waitForPage(store));
		assertTrue(logged("ReferralStore", "Error in Getting GCS"));
	}

	@Test
	public void offlineShowsTheOfflinePage() throws Exception {
		// With Wi-Fi disconnected and an unparsable boot URL, the store logs the bad URL and loads
		// the bundled offline.html, which must exist and be non-empty.
		setWifi(NetworkInfo.State.DISCONNECTED, NetworkInfo.DetailedState.DISCONNECTED);
		DMNReferralStoreActivity store = openStore(storeIntent(DMNReferralStoreActivity.BOOT_URL, "not a url"));
		assertTrue(logged("ReferralStore", "Invalid bootUrl"));
		assertEquals("file:///android_asset/offline.html", shadowOf(webView(store)).getLastLoadedUrl());
		try (InputStream page = store.getAssets().open("offline.html")) {
			assertTrue(page.read() > 0);
		}
	}

	@Test
	public void pageLinksLogAnalyticsOrOpenTheMarket() throws Exception {
		DMNReferralStoreActivity store = openStore(storeIntent(DMNReferralStoreActivity.BOOT_URL, STORE_BOOT));
		waitForPage(store);
		WebViewClient client = shadowOf(webView(store)).getWebViewClient();
		// A dmoanalytics link is consumed (true) and its query parameters are logged as analytics
		// fields, gross_revenue included.
		assertTrue(client.shouldOverrideUrlLoading(webView(store), "http://track.example/dmoanalytics?placement=Shelf"
				+ "&creative=Banner&offer=Jake2&type=Click&gross_revenue=1.99&currency=USD&message=hi&url=http://x.example"));
		assertTrue(logged("DMOAnalytics", "\"offer\":\"Jake2\""));
		assertTrue(logged("DMOAnalytics", "\"gross_revenue\":\"1.99\""));
		assertTrue(logged("DMOAnalytics", "\"placement\":\"Shelf\""));

		// A market: link is consumed too and handed to an ACTION_VIEW intent with the same URI.
		assertTrue(client.shouldOverrideUrlLoading(webView(store), "market://details?id=com.example.game"));
		Intent market = shadowOf(store).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.example.game", market.getDataString());
	}
}
