/*
 * Checks NeverLandRun as an activity: start-up broadcasts and logs, the immersive system UI and
 * how focus, battery, headset and volume keys change it, the versioned editable config, event
 * tracking, the browser intent and the facts handed to the engine. Game, shared with the other
 * tests, counts the native callbacks so pause and download effects can be asserted without
 * libgame.
 */
package com.PrinoNor.JakeTreasureTrek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NeverLandRunTest {

	/**
	 * The flags expected while the game has focus and nothing has interrupted it; an interruption
	 * leaves only SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION.
	 */
	static final int IMMERSIVE = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			| View.SYSTEM_UI_FLAG_FULLSCREEN;

	/** The game with the engine's native callbacks counted instead of sent to libgame. */
	public static class Game extends NeverLandRun {
		/**
		 * Volatile because download callbacks arrive on download threads while the test thread
		 * polls these.
		 */
		volatile int pauses;
		volatile int networkErrors;
		volatile int finished;
		/**
		 * Keeps only the latest total the game reported, not a sum of calls.
		 */
		volatile float downloaded;

		@Override
		public void callAppPause() {
			pauses++;
		}

		@Override
		public void onNetworkError() {
			networkErrors++;
		}

		@Override
		public void onDownloadFinished() {
			finished++;
		}

		@Override
		public void onDownloadProgress(float totalDownloaded, long totalSize) {
			downloaded = totalDownloaded;
		}
	}

	ActivityController<Game> controller;
	Game game;

	@Before
	public void startGame() {
		ShadowLog.clear();
		// Music is marked active so start-up can be seen sending the stop command checked below.
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.AUDIO_SERVICE);
		shadowOf(audio).setIsMusicActive(true);
		controller = Robolectric.buildActivity(Game.class).setup();
		game = controller.get();
	}

	int uiFlags() {
		return game.getWindow().getDecorView().getSystemUiVisibility();
	}

	@Test
	public void startsTheGame() {
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, game.getRequestedOrientation());
		assertTrue(shadowOf(game).getContentView() instanceof Cocos2dxGLSurfaceView);
		assertEquals(IMMERSIVE, uiFlags());
		assertTrue(logged("DMOAnalytics", "event: app_start"));
		assertTrue(logged("KochavaTracker", "session started"));
		Intent stopMusic = shadowOf(game.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.android.music.musicservicecommand", stopMusic.getAction());
		assertEquals("stop", stopMusic.getStringExtra("command"));

		// A low-battery broadcast drops the immersive flags; the looper must be idled for the
		// receiver to run.
		game.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION, uiFlags());

		// A plug followed by an unplug yields a single callAppPause.
		game.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		game.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, game.pauses);

		// Pausing the activity ends the tracker session logged as started at launch.
		controller.pause();
		assertTrue(logged("KochavaTracker", "session ended"));
	}

	@Test
	public void systemUiFollowsFocusAndVolumeKeys() {
		// Losing focus pauses the game and drops the flags; regaining it restores IMMERSIVE.
		game.onWindowFocusChanged(false);
		assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION, uiFlags());
		assertEquals(1, game.pauses);
		game.onWindowFocusChanged(true);
		assertEquals(IMMERSIVE, uiFlags());

		game.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION, uiFlags());
		game.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION, uiFlags());
		// After a volume key the flags come back only when hideAnim, 3700 ms long, ends, which
		// idleFor reaches by advancing the main looper's clock.
		assertTrue(game.hideAnim.isRunning());
		assertEquals(3700, game.hideAnim.getDuration());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3700));
		assertEquals(IMMERSIVE, uiFlags());
	}

	@Test
	public void editableConfigIsReplacedOnlyByANewerVersion() throws Exception {
		File ini = new File(NeverLandRun.getExternalPath() + "/config/game.ini");
		// The last three arguments are the version numbers 1, 2, 3, the same as the text's version
		// line.
		NeverLandRun.createEditableConfig("version = 1.2.3\nlives=3\n", 1, 2, 3);
		assertEquals("version = 1.2.3\nlives=3\n", read(ini));
		// An equal version (1.2.3) and an older one (1.1.9) leave the file as first written, while
		// 1.3.0 replaces it.
		NeverLandRun.createEditableConfig("version = 1.2.3\nlives=5\n", 1, 2, 3);
		NeverLandRun.createEditableConfig("version = 1.1.9\nlives=5\n", 1, 1, 9);
		assertEquals("version = 1.2.3\nlives=3\n", read(ini));
		NeverLandRun.createEditableConfig("version = 1.3.0\nlives=9\n", 1, 3, 0);
		assertEquals("version = 1.3.0\nlives=9\n", read(ini));
	}

	@Test
	public void trackEventSendsTheStringValuesWithTheOsType() {
		// LinkedHashMap keeps insertion order; the expected line holds only os_type, first, then
		// placement, so level, an Integer, and type do not reach the log.
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("placement", "More_Disney");
		data.put("level", 4);
		data.put("type", "impression");
		NeverLandRun.trackEvent("ad_action", data);
		assertTrue(logged("DMOAnalytics", "event: ad_action {\"os_type\":\"Android\",\"placement\":\"More_Disney\"}"));
	}

	@Test
	public void openUrlStartsTheBrowser() {
		NeverLandRun.openUrl("http://www.example.com/game");
		Intent browser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.com/game", browser.getDataString());
	}

	@Test
	public void givesTheEngineAppAndDeviceFacts() {
		// The app package carries the _goo suffix, and the external folder is Android/data under
		// that package name.
		assertEquals("com.PrinoNor.JakeTreasureTrek_goo", NeverLandRun.getAppPackage());
		assertEquals(Build.MODEL, NeverLandRun.getDeviceModel());
		assertEquals("1.0", NeverLandRun.getBundleVersion());
		assertNotNull(NeverLandRun.getAssetManager());
		File external = new File(NeverLandRun.getExternalPath());
		assertTrue(external.isDirectory());
		assertTrue(external.getPath().endsWith("/Android/data/com.PrinoNor.JakeTreasureTrek_goo"));
	}

	/**
	 * Matches whole messages, unlike the substring match of DMNReferralStoreActivityTest.logged.
	 */
	static boolean logged(String tag, String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.equals(message)) {
				return true;
			}
		}
		return false;
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
