/*
 * Hands the activity its playlist adapter as the list adapter, then scrolls to the current track
 * once the list holds the entries.
 */
package com.lanladex.android.streaming;

final class AdapterUpdateRunnable implements Runnable {

	final BgAudioPlayerActivity activity;
	AdapterUpdateRunnable(BgAudioPlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.setListAdapter(activity.playlistAdapter);
		activity.scrollToCurrentTrack();
	}
};
