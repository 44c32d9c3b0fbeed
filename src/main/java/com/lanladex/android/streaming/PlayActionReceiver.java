/*
 * Broadcast receiver that starts a service that is not playing, sets the notification's play-pause
 * button to the pause icon and reposts the notification under id Integer.MAX_VALUE; when already
 * playing it does nothing at all.
 */
package com.lanladex.android.streaming;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanladex.android.R;

final class PlayActionReceiver extends BroadcastReceiver {

	final MusicService service;

	PlayActionReceiver(MusicService service) {
		this.service = service;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		if(!service.isPlaying()) {
			service.start();
			if (service.notificationViews != null) {
				service.notificationViews.setImageViewResource(
						R.id.MusicNotification_pauseplay,
						R.drawable.control_pause);
			}
			if (service.notification != null) {
				service.notificationManager.notify(
						Integer.MAX_VALUE, service.notification);
			}
		}
	}
};
