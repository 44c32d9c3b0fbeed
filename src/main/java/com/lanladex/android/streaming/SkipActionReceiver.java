/*
 * Broadcast receiver that shuts the music service down for any intent it receives, ignoring the
 * intent's contents.
 */
package com.lanladex.android.streaming;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class SkipActionReceiver extends BroadcastReceiver {

	final MusicService service;

	SkipActionReceiver(MusicService service) {
		this.service = service;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		service.shutdown();
	}
};
