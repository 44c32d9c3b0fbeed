/*
 * Opens the dashboard from an upload notification: a broadcast with the dashboard action starts
 * DashboardActivity, marked as coming from a notification; other actions are ignored.
 */
package com.lanladex.android.service.jobs.uploads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanladex.android.activity.DashboardActivity;

public class UploadNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("lanladex.UploadNotificationManager.openDashboardIntent")) {
			Intent i = new Intent(context, DashboardActivity.class);
			// A receiver's context is not an activity, so starting one needs a new task.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("extra.isNotification", true);
			context.startActivity(i);
		}
	}

}
