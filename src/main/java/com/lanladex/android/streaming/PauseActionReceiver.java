/*
 * Broadcast receiver that pauses a playing service and switches the notification's play-pause
 * button to the play icon.
 */
package com.lanladex.android.streaming;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanladex.android.R;

final class PauseActionReceiver extends BroadcastReceiver {

	final MusicService service;

	PauseActionReceiver(MusicService service) {
		this.service = service;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if(service.isPlaying()) {
			service.pause();
			if (service.notificationViews != null) {
				service.notificationViews.setImageViewResource(
						R.id.MusicNotification_pauseplay,
						R.drawable.control_play);
			}
		}


		// The notification is posted again under id Integer.MAX_VALUE even when nothing was
		// playing; reusing one id replaces the shown notification instead of adding one.
		if (service.notification != null) {
			service.notificationManager.notify(
					Integer.MAX_VALUE, service.notification);
		}
	}
};
