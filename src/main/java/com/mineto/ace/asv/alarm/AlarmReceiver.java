/*
 * Starts MainActivity when its broadcast arrives. NEW_TASK is set because the receiver's context
 * is not an activity and needs that flag to start one.
 */
package com.mineto.ace.asv.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mineto.ace.asv.MainActivity;

/**
 * Receives the auto-start alarm that MainActivity sets when it closes, and starts the app.
 */
public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent start = new Intent(context, MainActivity.class);
		start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(start);
	}
}
