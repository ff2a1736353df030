/*
 * Full-screen activity that plays one video and then closes. The static playVideo uses the context
 * given to setContext, stores the file name, marks playback active and starts this activity.
 * onCreate sets the layout and waits for the surface, surfaceCreated opens and prepares the
 * player, and onPrepared starts playback. Completion, a touch, a pause or a setup error all go
 * through removeVideoActivity, and onDestroy clears the playing flag and tells native code that
 * playback is over.
 */
package com.PrinoNor.JakeTreasureTrek;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.PrinoNor.JakeTreasureTrek_goo.R;

public class VideoActivity extends Activity implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	private MediaPlayer mediaPlayer = null;
	/**
	 * Set by playVideo before the activity starts, and read in surfaceCreated.
	 */
	static String videoFileName = null;
	private SurfaceView surfaceView = null;
	static Context context = null;
	/**
	 * Blocks playVideo from starting a second activity; only onDestroy resets it.
	 */
	public static boolean isVideoPlaying = false;

	/**
	 * Does nothing while a video is marked as playing, and needs setContext to have been called
	 * first.
	 */
	public static void playVideo(String videoName) 
	{
		if(!VideoActivity.isVideoPlaying)
		{
			VideoActivity.isVideoPlaying = true;
			VideoActivity.videoFileName = videoName;
			Log.d("VIDEO STUFF", "Video File:  " + VideoActivity.videoFileName);
			Intent intent = new Intent();

			intent.setClass(VideoActivity.context, VideoActivity.class);
			context.startActivity(intent);
		}
	}

	/**
	 * Every step checks for null or for a finishing activity, so calls from completion, a touch
	 * and onPause can follow one another without releasing the player twice.
	 */
	private void removeVideoActivity()
	{
		if(this.mediaPlayer != null)
		{
			if(this.mediaPlayer.isPlaying()) this.mediaPlayer.stop();
			this.mediaPlayer.setOnPreparedListener(null);
			this.mediaPlayer.setOnCompletionListener(null);
			this.mediaPlayer.release();
			this.mediaPlayer = null;
		}
		if(this.surfaceView != null)
		{
			this.surfaceView.setOnTouchListener(null);
			this.surfaceView = null;
		}
		if(!this.isFinishing()) finish();
	}

	public static void setContext(Context context) 
	{
		VideoActivity.context = context;
	}

	//Callback methods

	public void onCompletion(MediaPlayer mp) 
	{
		removeVideoActivity();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);

		Log.d("VIDEO STUFF","onCreate");
		super.onCreate(savedInstanceState);
		// Sits after super.onCreate and before setContentView, since a window feature must be
		// requested before content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setContentView(R.layout.video_activity);
		this.surfaceView = this.findViewById(R.id.videoPlayer);
		SurfaceHolder videoHolder = this.surfaceView.getHolder();
		videoHolder.addCallback(this);	
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// onOver is called last, after the playing flag is cleared, so native code may start
		// another video from it.
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		VideoActivity.isVideoPlaying = false;
		onOver();
	}

	//Native methods
	public native int onOver();

	@Override
	public void onPause() 
	{
		super.onPause();
		this.removeVideoActivity();
	}

	public void onPrepared(MediaPlayer mp) 
	{
		this.mediaPlayer.start();

		// Listen for a touch to destroy the activity.

		this.surfaceView.setOnTouchListener(new View.OnTouchListener() 
		{
			public boolean onTouch(View v, MotionEvent event) 
			{
				removeVideoActivity();
				// Returning false leaves the touch unconsumed; the activity is already finishing.
				return false;
			}

		});
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
	}

	public void surfaceCreated(SurfaceHolder holder) 
	{
		Log.d("VIDEO STUFF","surfaceCreated");

		try
		{
			this.mediaPlayer = new MediaPlayer();
			this.mediaPlayer.setDisplay(surfaceView.getHolder());
			this.mediaPlayer.setOnCompletionListener(this);

			// "assets:<path>" plays from the APK assets, anything else is a file path
			String[] fileInf = videoFileName.split(":");
			if(fileInf[0].equalsIgnoreCase("assets"))
			{
				// fileInf[1] is the text between the first and the second colon, and it is opened
				// as a path inside the APK assets.
				AssetFileDescriptor afd = getAssets().openFd(fileInf[1]);
				try {
					this.mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// The player keeps its own copy of the descriptor.
					afd.close();
				}
			}
			else
			{
				this.mediaPlayer.setDataSource(videoFileName);
			}
			this.mediaPlayer.setOnPreparedListener(this);
			this.mediaPlayer.prepare();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Any setup error releases what exists so far and finishes the activity, which then
			// reaches onDestroy and onOver.
			this.removeVideoActivity();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) 
	{
	}

}
