/*
 * Robolectric tests drive DMOAssetManager against the StubServer, which listens on loopback and is
 * started once for the whole class. Before each test, a fresh manager is rooted at a "docs" folder
 * under the app's files directory. The Recorder acts as both delegates and turns each callback
 * into a string event. Tests block on these events through waitFor, because catalog loading and
 * downloads report back from other threads. Most download tests first call loadServerList, so the
 * manager knows the server's three assets before anything is queued.
 */
package com.zalmevia.ampslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Display;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DMOAssetManagerTest {

	/**
	 * This rule is shared by every test in the class. A test that stops it must start it again
	 * before returning, or later tests lose their server.
	 */
	@ClassRule
	public static StubServer server = new StubServer();

	File docs;
	DMOAssetManager manager;
	/**
	 * JUnit makes a new test instance per test method, so each test starts with an empty Recorder.
	 */
	Recorder recorder = new Recorder();

	@Before
	public void makeManager() {
		// The folder is not created here; tests that write files into it call mkdirs themselves.
		docs = new File(RuntimeEnvironment.getApplication().getFilesDir(), "docs");
		manager = new DMOAssetManager(docs.getPath(), "TTSTG", "en", "hq", "1", "android", "0768x1024");
	}

	/** Both delegates at once: each callback is recorded as an event. */
	class Recorder implements DMOAssetManagerDelegateProtocol, DMOAssetDownloaderDelegateProtocol {
		/**
		 * Callbacks arrive on download threads and append through the synchronized add, so the
		 * list grows while a test waits on it.
		 */
		final List<String> events = new ArrayList<String>();
		/**
		 * The field is volatile because callback threads write it and the test thread reads it;
		 * only the last reported value is kept.
		 */
		volatile float totalProgress;
		/**
		 * Holds the largest size of the manager's current-download collection seen at any start
		 * callback, which lets a test check the concurrency cap.
		 */
		int mostRunning;

		synchronized void add(String event) {
			events.add(event);
		}

		/**
		 * The loop polls up to 200 times, 100 ms apart, so it waits about 20 s. It checks under
		 * the lock but sleeps outside it, so callbacks can still add events while it waits.
		 */
		void waitFor(String event) throws InterruptedException {
			for (int waited = 0; waited < 200; waited++) {
				synchronized (this) {
					if (events.contains(event)) {
						return;
					}
				}
				Thread.sleep(100);
			}
			// On timeout the message lists every recorded event, which shows what did arrive
			// instead.
			fail("no " + event + " in " + events);
		}

		public void assetManagerServerListDidFailWithError(Throwable error) {
			add("listFailed");
		}
		public void assetManagerServerListDidFinishLoading() {
			add("listLoaded");
		}
		public void onAssetDownloadStarted(String assetID) {
			mostRunning = Math.max(mostRunning, manager.getCurrentDownload().size());
			add("started " + assetID);
		}
		public void onAssetDownloadProgressUpdate(String assetID, float bytesLoaded) {
		}
		public void onAssetDownloadTotalProgressUpdate(float progress) {
			totalProgress = progress;
		}
		public void onAssetDownloadComplete(String assetID) {
			add("complete " + assetID);
		}
		public void onAssetDownloadAllFinished() {
			add("allFinished");
		}
		public void onAssetDownloadFailed(String assetID, Exception ex) {
			add("failed " + assetID);
		}
		public void onAssetDownloadCancelled(String assetID) {
			add("cancelled " + assetID);
		}
	}

	/**
	 * With buildCatalog true, tests expect the three server assets in the local catalog
	 * afterwards; with false, the local catalog stays empty.
	 */
	void loadServerList(boolean buildCatalog) throws InterruptedException {
		manager.downloadAssetCatalogFromServerBuildAssetCatalog(buildCatalog, recorder);
		recorder.waitFor("listLoaded");
	}

	@Test
	public void keepsALocalCatalog() throws Exception {
		docs.mkdirs();
		// Writes exactly 5 bytes, the size that is later recorded for A.
		new FileWriter(new File(docs, "a.txt")).append("12345").close();
		manager.addAssetNamed("A", "a.txt", DMOAsset.DMOAssetDeploymentType.AssetTypeRequired, false, false);
		manager.addAssetNamed("B", "b.zip", DMOAsset.DMOAssetDeploymentType.AssetTypeRequired, true, true);
		manager.assetNamed("A").setAssetVersion("1.0");
		manager.assetNamed("B").setAssetVersion("2.0");
		assertTrue(manager.isAssetListedInCatalogNamed("A"));
		assertFalse(manager.assetNamed("B").isDownloaded());
		manager.markDownloadStatusOfAssetNamed("B", true);
		assertTrue(manager.assetNamed("B").isDownloaded());

		// The file check is expected to fail until the recorded uncompressed size matches the 5
		// bytes on disk.
		assertFalse(manager.isAssetFileNamed("a.txt", "A"));
		manager.assetNamed("A").setFileSizeUncompressed(5);
		assertTrue(manager.isAssetFileNamed("a.txt", "A"));

		// A round trip through a saved file must give back both assets with identical
		// descriptions.
		String saved = new File(docs, "catalog.txt").getPath();
		manager.saveLocalAssetCatalogStateToFileAtPath(saved);
		DMOAssetManager restored = new DMOAssetManager(docs.getPath(), "TTSTG", "en", "hq", "1", "android", "0768x1024");
		restored.restoreLocalAssetCatalogStateFromFileAtPath(saved);
		assertEquals(2, restored.getCurrentLocalAssetCatalog().size());
		for (String name : new String[] { "A", "B" }) {
			assertEquals(manager.assetNamed(name).description(), restored.assetNamed(name).description());
		}

		// Passing true is expected to delete a.txt from disk as well as dropping A from the
		// catalog.
		manager.removeCatalogAssetNamed("A", true);
		assertNull(manager.assetNamed("A"));
		assertFalse(new File(docs, "a.txt").exists());
		File outside = new File(docs.getParentFile(), "outside.txt");
		new FileWriter(outside).append("x").close();
		// This name climbs out of docs, and the file it points at must survive the call.
		manager.removeDownloadedAssetFileNamed("../outside.txt");
		assertTrue(outside.exists());
		restored.loadAssetCatalogDefaultPlist();
		assertTrue(restored.getCurrentLocalAssetCatalog().isEmpty());
	}

	@Test
	public void checksFreeSpaceForAnAsset() {
		docs.mkdirs();
		// Robolectric's StatFs shadow uses 4096-byte blocks, so 10000 available blocks give
		// 40,960,000 bytes.
		ShadowStatFs.registerStats(docs, 100000, 10000, 10000);
		manager.addAssetNamed("A", "a.txt", DMOAsset.DMOAssetDeploymentType.AssetTypeRequired, false, false);
		// No size has been set for A at this point, so there is enough space.
		assertTrue(manager.isSufficientFileSpaceForAssetNamed("A"));
		// The size is 40,960,000 − 5,242,880 = 35,717,120 bytes, leaving exactly 5 MiB free. The
		// check is expected to refuse this, so it must keep more than 5 MiB spare.
		manager.assetNamed("A").setFileSizeUncompressed(10000L * 4096 - 5 * 1024 * 1024);
		assertFalse(manager.isSufficientFileSpaceForAssetNamed("A"));
	}

	@Test
	public void readsTheServerList() throws Exception {
		loadServerList(false);
		assertEquals(3, manager.getServerAssetCatalog().size());
		assertTrue(manager.getCurrentLocalAssetCatalog().isEmpty());
		assertEquals("2.1", manager.latestVersionForAssetNamed("Intro"));
		// Intro is not yet in the local catalog but is on the server, so the server counts as
		// newer. Unknown is on neither, so it does not.
		assertTrue(manager.serverHasNewerVersionForAssetNamed("Intro"));
		assertFalse(manager.serverHasNewerVersionForAssetNamed("Unknown"));

		manager.appendNewServerAssetsToLocalAssetCatalog();
		assertEquals(3, manager.getCurrentLocalAssetCatalog().size());
		// After appending, the local version equals the server's 2.1. Setting 2.0 locally makes
		// the server newer; setting 3.0 makes it not.
		assertFalse(manager.serverHasNewerVersionForAssetNamed("Intro"));
		manager.assetNamed("Intro").setAssetVersion("2.0");
		assertTrue(manager.serverHasNewerVersionForAssetNamed("Intro"));
		manager.assetNamed("Intro").setAssetVersion("3.0");
		assertFalse(manager.serverHasNewerVersionForAssetNamed("Intro"));
	}

	@Test
	public void buildsTheCatalogFromTheStagingServerWithTheActivityScreenSize() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Display display = activity.getWindowManager().getDefaultDisplay();
		// This constructor takes the screen size from the activity instead of a fixed string.
		manager = new DMOAssetManager(docs.getPath(), "TTSTG", "en", "hq", "1", activity);
		manager.useStagingServer(true);
		loadServerList(true);
		assertEquals(3, manager.getCurrentLocalAssetCatalog().size());
		// The stub server echoes the screenSize query parameter into every record. Height comes
		// before width, each zero-padded to four digits; for example, height 800 and width 480
		// give "0800x0480".
		assertTrue(manager.assetNamed("Levels").description().contains(
				String.format(", screenSize=%04dx%04d,", display.getHeight(), display.getWidth())));
		// The stub reports an asset as an archive when its file name ends in .zip.
		assertTrue(manager.assetNamed("Levels").isArchive());
	}

	@Test
	public void aServerListThatFailsOrHasNoContentReachesTheDelegate() throws Exception {
		// Stopping the shared server leaves nothing listening, so the catalog request must fail.
		server.after();
		// This server answers every request with 204 and no body, which must also count as a
		// failed list. It only starts when before() is called.
		StubServer noContent = new StubServer() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(204, -1);
				exchange.close();
			}
		};
		try {
			manager.downloadAssetCatalogFromServerBuildAssetCatalog(true, recorder);
			recorder.waitFor("listFailed");
			assertFalse(manager.getDownloadState());

			// Clearing the events keeps the first listFailed from satisfying the second wait.
			recorder.events.clear();
			noContent.before();
			try {
				manager.downloadAssetCatalogFromServerBuildAssetCatalog(true, recorder);
				recorder.waitFor("listFailed");
			} finally {
				noContent.after();
			}
		} finally {
			// Restarting the server in finally keeps it available to later tests even if an
			// assertion fails. The final load then shows the manager recovers.
			server.before();
		}
		loadServerList(true);
	}

	@Test
	public void downloadsQueuedAssetsUpToTheCap() throws Exception {
		loadServerList(true);
		// A cap of 0 lets all three downloads be queued without any starting. After 300 ms, the
		// only event expected is still listLoaded.
		manager.setMaxConcurrentDownloads(0);
		manager.downloadAssetNamed("Intro", "Intro", recorder);
		manager.downloadAssetNamed("Large", "1.0", "Large", recorder);
		manager.downloadAssetNamed("Levels", "Levels", recorder);
		Thread.sleep(300);
		manager.suspendDownloadQueue();
		assertEquals(3, manager.pendingDownloads());
		assertEquals("[listLoaded]", recorder.events.toString());

		// With a cap of 1, resuming runs the three downloads one at a time, which mostRunning
		// confirms.
		manager.setMaxConcurrentDownloads(1);
		manager.resumeDownloadQueue();
		recorder.waitFor("complete Intro");
		recorder.waitFor("complete Large");
		recorder.waitFor("complete Levels");
		assertEquals(0, manager.pendingDownloads());
		assertEquals(1, recorder.mostRunning);
		// Expects the downloaded file to hold the 30 bytes served for Intro.
		assertEquals(30, new File(docs, "intro.txt").length());
		assertTrue(manager.assetNamed("Intro").isDownloaded());
	}

	@Test
	public void resumesPendingAssetsWithTotalProgress() throws Exception {
		loadServerList(true);
		// All three built-catalog assets are expected to be resumed. Total progress is expected to
		// end at 100, not 1.
		assertEquals(3, manager.resumeDownloadingAssets(recorder));
		recorder.waitFor("complete Intro");
		recorder.waitFor("complete Large");
		recorder.waitFor("complete Levels");
		assertEquals(100f, recorder.totalProgress, 0f);
	}

	@Test
	public void refusesAnUnknownVersionOrAFileOutsideTheDocsFolder() throws Exception {
		loadServerList(true);
		try {
			// Both refusals are expected to throw at once, so neither asset is queued and nothing
			// is pending.
			manager.downloadAssetNamed("Intro", "9.9", "Intro", recorder);
			fail("unknown version");
		} catch (RuntimeException expected) {
		}
		manager.assetNamed("Intro").setFileName("../escape.txt");
		try {
			manager.downloadAssetNamed("Intro", "Intro", recorder);
			fail("file outside the docs folder");
		} catch (RuntimeException expected) {
		}
		assertEquals(0, manager.pendingDownloads());
	}

	@Test
	public void aMissingAssetOnTheServerFailsItsDownloadRightAfterTheManagerIsMade() throws Exception {
		// No server list is loaded here. Ghost is marked downloaded so the test can check that a
		// failed download clears the flag and leaves no file behind.
		manager.addAssetNamed("Ghost", "ghost.txt", DMOAsset.DMOAssetDeploymentType.AssetTypeRequired, false, false);
		manager.assetNamed("Ghost").setAssetVersion("1.0");
		manager.markDownloadStatusOfAssetNamed("Ghost", true);
		manager.downloadAssetNamed("Ghost", "Ghost", recorder);
		recorder.waitFor("failed Ghost");
		recorder.waitFor("allFinished");
		assertFalse(manager.assetNamed("Ghost").isDownloaded());
		assertFalse(new File(docs, "ghost.txt").exists());
	}

	@Test
	public void stopAllDownloadsCancelsTheRunningOnes() throws Exception {
		loadServerList(true);
		// The stopper is a second Recorder with its own event list. It forwards cancel and
		// complete events into the shared recorder that the test waits on.
		DMOAssetDownloaderDelegateProtocol stopper = new Recorder() {
			@Override
			public void onAssetDownloadStarted(String assetID) {
				manager.stopAllDownloads();
			}
			@Override
			public void onAssetDownloadCancelled(String assetID) {
				recorder.add("cancelled " + assetID);
			}
			@Override
			public void onAssetDownloadComplete(String assetID) {
				recorder.add("complete " + assetID);
			}
		};
		manager.downloadAssetNamed("Intro", "Intro", stopper);
		recorder.waitFor("cancelled Intro");
		// The extra wait gives a late completion time to arrive, so its absence means something.
		Thread.sleep(500);
		assertFalse(recorder.events.contains("complete Intro"));
		assertTrue(manager.getCurrentDownload().isEmpty());
	}

	@Test
	public void networkIsReachableOnWifiOrOnAnyNetworkWhenAllowed() {
		Context context = RuntimeEnvironment.getApplication();
		// With the wifi-only setting on and no connected Wi-Fi registered, the network is expected
		// to be unreachable. Allowing any network makes Robolectric's default network enough.
		assertFalse(manager.isNetworkReachable(context));
		manager.setNetworkUseWifiOnly(false);
		assertTrue(manager.isNetworkReachable(context));
		manager.setNetworkUseWifiOnly(true);
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Registering a connected Wi-Fi network satisfies the wifi-only setting again.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(manager.isNetworkReachable(context));
	}
}
