/*
 * Stand-in for the outside analytics service: the constructor makes the shared instance, and
 * every event call only logs what it is given.
 */
package com.disneymobile.analytics;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class DMOAnalytics {

	private static final String TAG = "DMOAnalytics";
	private static DMOAnalytics sharedInstance;

	public DMOAnalytics(Context context, String appKey, String appSecret) {
		Log.i(TAG, "created for " + appKey);
		sharedInstance = this;
	}

	public static DMOAnalytics sharedAnalyticsManager() {
		if (sharedInstance == null) {
			throw new IllegalStateException("DMOAnalytics has not been created");
		}
		return sharedInstance;
	}

	public void startAutoEventService() {
		Log.i(TAG, "auto event service started");
	}

	public void logAnalyticsEventAppStart() {
		Log.i(TAG, "event: app_start");
	}

	public void logAnalyticsEventAppForeground() {
		Log.i(TAG, "event: app_foreground");
	}

	public void logAnalyticsEventAppBackground() {
		Log.i(TAG, "event: app_background");
	}

	public void logAnalyticsEvent(String eventName) {
		Log.i(TAG, "event: " + eventName);
	}

	public void logAnalyticsEventWithContext(String eventName, JSONObject context) {
		Log.i(TAG, "event: " + eventName + " " + context);
	}
}
