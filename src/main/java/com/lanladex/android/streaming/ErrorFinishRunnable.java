/*
 * Ends the player screen after an error: it shows the message as a long toast unless it is null or
 * empty, releases the player, then finishes the activity.
 */
package com.lanladex.android.streaming;

import android.widget.Toast;

final class ErrorFinishRunnable implements Runnable {

	final BgAudioPlayerActivity activity;
	final String message;
	ErrorFinishRunnable(BgAudioPlayerActivity activity, String message) {
		this.activity = activity;
		this.message = message;
	}

	@Override
	public final void run() {
		if (message != null && message.length() > 0) {
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
		}
		activity.releasePlayer();
		activity.finish();
	}
}
