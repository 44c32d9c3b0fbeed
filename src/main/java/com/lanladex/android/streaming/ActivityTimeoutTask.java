package com.lanladex.android.streaming;

import com.lanladex.android.R;

/**
 * Shows the media player timeout message after 30 seconds unless interrupted.
 */
final class ActivityTimeoutTask implements Runnable {
	final BgAudioPlayerActivity activity;

	ActivityTimeoutTask(BgAudioPlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		try {
			// An interrupt during this 30-second wait cancels the timeout message.
			Thread.sleep(30000L);
			activity.showMessage(activity.getString(R.string.error_mediaplayer_timeout));
		} catch (InterruptedException e) {
			// OK
		}
	}
}
