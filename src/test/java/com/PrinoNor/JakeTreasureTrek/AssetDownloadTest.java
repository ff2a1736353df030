/*
 * Drives NeverLandRun's asset download end to end, with the engine's native callbacks counted by
 * NeverLandRunTest.Game. Wi-Fi is set through the connectivity shadow, storage is granted by hand,
 * and the download threads are awaited by polling Game's counters. NeverLandRun.dam is static and
 * outlives each test, so a test that depends on its contents replaces or extends it itself.
 */
package com.PrinoNor.JakeTreasureTrek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.PrinoNor.JakeTreasureTrek.NeverLandRunTest.Game;
import com.zalmevia.ampslib.DMOAsset;
import com.zalmevia.ampslib.DMOAssetManager;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AssetDownloadTest {

	/**
	 * A ClassRule, so one server runs for every test of the class; a test that stops it must
	 * restart it before returning.
	 */
	@ClassRule
	public static StubServer server = new StubServer();
	Game game;
	File external;

	@Before
	public void startGame() {
		game = Robolectric.buildActivity(Game.class).setup().get();
		external = new File(NeverLandRun.getExternalPath());
	}

	void connectWifi() {
		shadowOf((ConnectivityManager) game.getSystemService(ConnectivityManager.class)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Polls for up to 20 seconds (200 waits of 100 ms), then requires onDownloadFinished to have
	 * fired exactly once.
	 */
	void waitUntilFinished() throws InterruptedException {
		for (int waited = 0; waited < 200 && game.finished == 0; waited++) {
			Thread.sleep(100);
		}
		assertEquals(1, game.finished);
	}

	@Test
	public void downloadsTheGameAssetsAfterStorageIsGranted() throws Exception {
		connectWifi();
		// False because the assets are not yet present; with storage not granted the call asks for
		// it, which the next lines answer.
		assertFalse(NeverLandRun.downloadAssets(false));
		ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
		shadowOf(game.getApplication()).grantPermissions(asked.requestedPermissions);
		game.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		waitUntilFinished();

		// The levels archive was extracted into levels/ and then deleted, while
		// downloadAssets(false) left large.txt out.
		assertEquals("level one: the jungle path\n", NeverLandRunTest.read(new File(external, "levels/one.txt")));
		assertTrue(new File(external, "levels/two.txt").isFile());
		assertFalse(new File(external, "levels.zip").exists());
		assertEquals("Welcome to the treasure trek.\n", NeverLandRunTest.read(new File(external, "intro.txt")));
		assertFalse(new File(external, "large.txt").exists());
		// Reported progress and planned size both come to 532 + 30 = 562 bytes, so every planned
		// byte was reported.
		assertEquals(532 + 30, game.downloaded, 0f);
		assertEquals(532 + 30, game.totalSizeToDownload);

		// A second manager with the same folder and catalog parameters reads catalog.txt back; its
		// three assets must describe themselves exactly as the live manager's do.
		DMOAssetManager restored = new DMOAssetManager(external.getPath(), "TTSTG", "ge", "hq", "1", "android", "0768x1024");
		restored.restoreLocalAssetCatalogStateFromFileAtPath(external + "/catalog.txt");
		assertEquals(3, restored.getCurrentLocalAssetCatalog().size());
		for (DMOAsset asset : NeverLandRun.dam.getCurrentLocalAssetCatalog().values()) {
			assertEquals(asset.description(), restored.assetNamed(asset.getAssetName()).description());
		}
		assertTrue(NeverLandRun.downloadAssets(false));
	}

	@Test
	public void downloadsTheLargeAssetOnlyWhenAsked() throws Exception {
		shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		connectWifi();
		assertFalse(NeverLandRun.downloadAssets(true));
		waitUntilFinished();
		assertEquals(200, new File(external, "large.txt").length());
	}

	@Test
	public void withoutWifiTheDialogResetsTheCountersAndReportsTheError() {
		shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		game.totalDownloaded = 10;
		game.totalSizeToDownload = 20;
		// No Wi-Fi was set in this test, so the reachability check fails and a dialog is shown
		// once the main looper is idled; its positive button must zero the counters set above.
		assertFalse(NeverLandRun.downloadAssets(false));
		assertFalse(NeverLandRun.checkNetworkRecheable());
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, game.totalDownloaded);
		assertEquals(0, game.totalSizeToDownload);
		assertEquals(1, game.networkErrors);
		assertFalse(game.networkDialogIsShowing);
	}

	@Test
	public void aFailedServerListOrArchiveSavesNoCatalogAndReportsTheError() throws Exception {
		shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		connectWifi();
		// Stopping the server makes the server-list request fail; the finally restarts it for the
		// later tests.
		server.after();
		try {
			assertFalse(NeverLandRun.downloadAssets(false));
			for (int waited = 0; waited < 200 && game.networkErrors == 0; waited++) {
				Thread.sleep(100);
			}
			assertEquals(1, game.networkErrors);
		} finally {
			server.before();
		}

		// Random(1) gives the same 4096 bytes each run, and random data barely deflates, so the
		// zip is over 4096 bytes and cutting it at 2000 leaves an entry that cannot be read to its
		// end.
		byte[] data = new byte[4096];
		new Random(1).nextBytes(data);
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
			zip.putNextEntry(new ZipEntry("data.bin"));
			zip.write(data);
		}
		try (FileOutputStream cut = new FileOutputStream(new File(external, "pack.zip"))) {
			cut.write(zipped.toByteArray(), 0, 2000);
		}
		// The cut archive joins the live catalog and the manager callbacks are called directly, as
		// a finished download would call them.
		NeverLandRun.dam.addAssetNamed("Pack", "pack.zip", DMOAsset.DMOAssetDeploymentType.AssetTypeRequired, true, false);
		game.onAssetDownloadComplete("Pack");
		game.onAssetDownloadAllFinished();
		// The broken archive counts as a second network error; onDownloadFinished does not fire
		// and no catalog is saved.
		assertEquals(2, game.networkErrors);
		assertEquals(0, game.finished);
		assertFalse(new File(external, "catalog.txt").exists());
	}

	@Test
	public void anArchiveEntryLeavingTheExternalFolderIsSkipped() throws Exception {
		// ../escaped.txt resolves to the external folder's parent while kept.txt stays inside;
		// each entry holds its own name as UTF-8 bytes.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(external, "pack.zip")))) {
			for (String name : new String[] { "../escaped.txt", "kept.txt" }) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write(name.getBytes("UTF-8"));
			}
		}
		// A fresh manager keeps assets that earlier tests left in the static dam out of this
		// extraction.
		NeverLandRun.dam = new DMOAssetManager(external.getPath(), "TTSTG", "ge", "hq", "1", "android", "0768x1024");
		NeverLandRun.dam.addAssetNamed("Pack", "pack.zip", DMOAsset.DMOAssetDeploymentType.AssetTypeRequired, true, false);
		game.onAssetDownloadComplete("Pack");
		assertEquals("kept.txt", NeverLandRunTest.read(new File(external, "kept.txt")));
		assertFalse(new File(external.getParentFile(), "escaped.txt").exists());
		assertFalse(new File(external, "pack.zip").exists());
	}
}
