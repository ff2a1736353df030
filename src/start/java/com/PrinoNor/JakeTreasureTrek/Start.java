/*
 * The app's start here: Robolectric, its host, launches NeverLandRun through create, start,
 * resume and window focus, with the app's log printed. The stand-in server then serves the
 * assets, and this plays the engine's part once: it connects Wi-Fi, calls downloadAssets(false),
 * grants storage when asked and answers onRequestPermissionsResult, waits for catalog.txt and
 * prints the files left under the external folder. Run it as the README says.
 */
package com.PrinoNor.JakeTreasureTrek;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// Sends the app's log to standard output so it shows in the run's output.
		ShadowLog.stream = System.out;
		StubServer server = new StubServer();
		// Started and stopped by hand because no JUnit rule runs here. The finally stops it even
		// if the launch throws.
		server.before();
		try {
			NeverLandRun game = Robolectric.buildActivity(NeverLandRun.class).setup().windowFocusChanged(true).get();

			ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
			// downloadAssets checks the network first. Without Wi-Fi it shows the no-network
			// dialog instead.
			shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			System.out.println("engine: downloadAssets(false) = " + NeverLandRun.downloadAssets(false));
			ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
			// Null when no permission was requested, for example when storage was already granted.
			if (asked != null) {
				shadowOf(game.getApplication()).grantPermissions(asked.requestedPermissions);
				game.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
						new int[] { PackageManager.PERMISSION_GRANTED });
			}

			Path external = Paths.get(NeverLandRun.getExternalPath());
			// Waits up to 300 × 100 ms = 30 s. If catalog.txt never appears, the run does not
			// fail; the listing just shows what is there.
			for (int waited = 0; waited < 300 && !Files.exists(external.resolve("catalog.txt")); waited++) {
				Thread.sleep(100);
			}
			// Gives writes still under way half a second before the folder is listed.
			Thread.sleep(500);
			System.out.println("files under " + external + ":");
			// try-with-resources closes the directory handles that Files.walk holds open.
			try (Stream<Path> files = Files.walk(external)) {
				files.filter(Files::isRegularFile).forEach(file -> System.out.println("  " + external.relativize(file)));
			}
		} finally {
			server.after();
		}
	}
}
