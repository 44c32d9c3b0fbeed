/*
 * Binds the player activity to the music service. On connect it takes the service from the
 * StreamingBinder and attaches the activity only while the service is unreleased and still
 * preparing; otherwise it shows the service's last error. On an unexpected disconnect it stops the
 * activity's timeout thread and shows a message with null text.
 */
package com.lanladex.android.streaming;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements
ServiceConnection {

	final BgAudioPlayerActivity activity;
	PlaybackServiceConnection(BgAudioPlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName className,
			IBinder service) {
		// called when the connection is made.
		activity.musicService = ((StreamingBinder) service)
		.getService();
		if (!activity.musicService.isReleased()
				&& activity.musicService.isPreparing()) {
			activity.musicService.setPlayerActivity(activity);
		} else {
			activity.showMessage(activity.musicService.getLastError());
		}

	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		// received when the service unexpectedly disconnects.
		activity.stopTimeoutThread();
		activity.showMessage(null);
	}

};
