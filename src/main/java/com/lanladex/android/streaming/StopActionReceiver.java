/*
 * Broadcast receiver that advances the music service with playNext for any intent it receives,
 * ignoring the intent's contents.
 */
package com.lanladex.android.streaming;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class StopActionReceiver extends BroadcastReceiver {

	final MusicService service;

	StopActionReceiver(MusicService service) {
		this.service = service;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		service.playNext();
	}
};
