/*
 * Stand-in for the outside attribution tracker: sessions are only logged.
 */
package com.kochava.android.tracker;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class Feature {

	private static final String TAG = "KochavaTracker";

	public Feature(Context context, HashMap<String, Object> data) {
		Log.i(TAG, "tracker created " + data);
	}

	public void startSession() {
		Log.i(TAG, "session started");
	}

	public void endSession() {
		Log.i(TAG, "session ended");
	}
}
