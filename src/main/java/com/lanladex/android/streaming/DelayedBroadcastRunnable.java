/*
 * Meant to run on its own thread, since it blocks that thread for 300 ms before broadcasting an
 * intent that carries only the action.
 */
package com.lanladex.android.streaming;

import android.content.Context;
import android.content.Intent;

/**
 * Sends a broadcast with the given action after a short delay.
 */
final class DelayedBroadcastRunnable implements Runnable {

	final MusicIntentReceiver receiver;
	final String action;
	final Context context;
	DelayedBroadcastRunnable(MusicIntentReceiver receiver, String action,
			Context context) {
		this.receiver = receiver;
		this.action = action;
		this.context = context;
	}

	@Override
	public final void run() {
		try {
			Thread.sleep(300);
			String message = "sending (was delayed) "
					+ action;
			context.sendBroadcast(new Intent(action));
		} catch (InterruptedException e) {
			// An interrupt during the wait cancels the broadcast; nothing is sent and no error is
			// raised.
			String message = "sending stopped: "
					+ action;
			// no problem
		}
	}
};
