/*
 * Broadcast receiver that, for every intent it gets, calls the service's playPrevious without
 * reading the intent or context.
 */
package com.lanladex.android.streaming;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class NextActionReceiver extends BroadcastReceiver {

	final MusicService service;

	NextActionReceiver(MusicService service) {
		this.service = service;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		service.playPrevious();
	}
};
