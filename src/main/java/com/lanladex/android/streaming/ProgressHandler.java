/*
 * Handles message 2 by updating the progress views and, while playing and not seeking, scheduling
 * the next update at the next whole second: at 3,400 ms the delay is 600 ms.
 */
package com.lanladex.android.streaming;

import android.os.Handler;
import android.os.Message;

final class ProgressHandler extends Handler {

	final PlaybackControls controls;

	ProgressHandler(PlaybackControls controls) {
		this.controls = controls;
	}

	@Override
	public final void handleMessage(Message msg) {
		int pos;
		switch (msg.what) {
		case 2:
			pos = controls.updateProgress();
			if (!controls.userSeeking
					&& controls.player
					.isPlaying()) {
				Message msg2 = obtainMessage(2);
				sendMessageDelayed(msg2, 1000 - (pos % 1000));
			}

			break;
		}
	}

};
