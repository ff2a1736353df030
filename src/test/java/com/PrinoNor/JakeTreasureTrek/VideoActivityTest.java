/*
 * Plays videos through VideoActivity.playVideo, started from a running NeverLandRun, with media
 * facts registered on ShadowMediaPlayer. It checks that a second request while one plays starts
 * nothing, that a touch closes the activity and clears isVideoPlaying, and that a source that
 * cannot load closes it as well.
 */
package com.PrinoNor.JakeTreasureTrek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.PrinoNor.JakeTreasureTrek_goo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

	NeverLandRun game;

	@Before
	public void startGame() {
		// isVideoPlaying is static, so it is cleared before each test, else a video left playing
		// would make playVideo start nothing.
		VideoActivity.isVideoPlaying = false;
		game = Robolectric.buildActivity(NeverLandRun.class).setup().get();
	}

	/** Starts the activity that playVideo asked for and creates its surface. */
	ActivityController<VideoActivity> openVideo(String name) {
		VideoActivity.playVideo(name);
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
		SurfaceView surface = controller.get().findViewById(R.id.videoPlayer);
		// surfaceCreated is invoked on each callback the activity registered, so the activity sees
		// a ready surface.
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(surface.getHolder());
		}
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	@Test
	public void playsAFileUntilTouched() {
		// Registers a 5000 ms video with no preparation delay for this path.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/intro.mp4"), new ShadowMediaPlayer.MediaInfo(5000, 0));
		ActivityController<VideoActivity> video = openVideo("/sdcard/intro.mp4");
		// While the first video plays, a second request starts no activity.
		VideoActivity.playVideo("/sdcard/other.mp4");
		assertNull(shadowOf(game).getNextStartedActivity());

		SurfaceView surface = video.get().findViewById(R.id.videoPlayer);
		assertTrue(shadowOf(surface).getOnTouchListener() != null);
		surface.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(video.get().isFinishing());
		video.destroy();
		assertFalse(VideoActivity.isVideoPlaying);
	}

	@Test
	public void aVideoThatCannotLoadClosesTheActivity() {
		// No MediaInfo is registered for this source, so the player cannot load it and the
		// activity finishes.
		ActivityController<VideoActivity> video = openVideo("assets:missing.mp4");
		assertTrue(video.get().isFinishing());
	}
}
