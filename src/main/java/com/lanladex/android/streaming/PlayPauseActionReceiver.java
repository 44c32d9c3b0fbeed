/*
 * Broadcast receiver that toggles the service: a playing service is paused and gets the play icon,
 * any other is started and gets the pause icon. The button image is changed only if the
 * notification views exist. The notification is reposted under id Integer.MAX_VALUE whenever one
 * exists, so the new icon appears.
 */
package com.lanladex.android.streaming;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanladex.android.R;

final class PlayPauseActionReceiver extends BroadcastReceiver {

	final MusicService service;

	PlayPauseActionReceiver(MusicService service) {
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
		} else {
			service.start();
			if (service.notificationViews != null) {
				service.notificationViews.setImageViewResource(
						R.id.MusicNotification_pauseplay,
						R.drawable.control_pause);
			}

		}


		if (service.notification != null) {
			service.notificationManager.notify(
					Integer.MAX_VALUE, service.notification);
		}
	}
};
