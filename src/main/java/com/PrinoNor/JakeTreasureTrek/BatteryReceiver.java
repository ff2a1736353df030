/*
 * Receives a broadcast, logs it and asks the activity given through setMainActivity to show its
 * normal system-bar view; setMainActivity must be called before the receiver is registered.
 */
package com.PrinoNor.JakeTreasureTrek;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BatteryReceiver extends BroadcastReceiver {
	
	NeverLandRun mainActivity;

	@Override
	public void onReceive(Context context, Intent intent) {
		 Log.i("Neverland","BATTERY RECEIVER");
		 mainActivity.setNormalView();
	}

	public void setMainActivity(NeverLandRun neverLandRun) {
		mainActivity = neverLandRun;
	}

}
