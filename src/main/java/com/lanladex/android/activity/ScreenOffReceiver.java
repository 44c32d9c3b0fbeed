/*
 * Receives broadcasts and pauses the application's session manager when the action is
 * ACTION_SCREEN_OFF; any other action leaves the session as it is.
 */
package com.lanladex.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ScreenOffReceiver extends BroadcastReceiver {
	final ActivityDelegate activity;

	ScreenOffReceiver(ActivityDelegate object) {
		activity = object;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String message = "onReceive, intent=" + intent;
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			activity.getLanladexApplication().getSessionManager().pause();
		}
	}
}
