/*
 * Hides the buffering indicator, shows the controls and redraws the playlist if an adapter exists;
 * as it touches views it must run on the UI thread.
 */
package com.lanladex.android.streaming;

import android.view.View;

final class ListRefreshRunnable implements Runnable {

	final BgAudioPlayerActivity activity;

	ListRefreshRunnable(BgAudioPlayerActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.bufferingLayout.setVisibility(View.GONE);
		activity.showControls();
		if (activity.playlistAdapter != null) {
			activity.playlistAdapter.notifyDataSetChanged();
		}
	}
}
