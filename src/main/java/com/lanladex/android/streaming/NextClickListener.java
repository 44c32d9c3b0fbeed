/*
 * Click handler that moves the player to the next track, then refreshes progress, focus and the
 * play or pause icon.
 */
package com.lanladex.android.streaming;

import android.view.View;

final class NextClickListener implements View.OnClickListener {

	final PlaybackControls controls;

	NextClickListener(PlaybackControls controls) {
		this.controls = controls;
	}

	@Override
	public final void onClick(View v) {
		controls.player.nextTrack();
		controls.refreshView();
	}

};
