/*
 * Click handler that moves the player to the previous track, then refreshes progress, focus and
 * the play or pause icon.
 */
package com.lanladex.android.streaming;

import android.view.View;

final class PrevClickListener implements View.OnClickListener {

	final PlaybackControls controls;

	PrevClickListener(PlaybackControls controls) {
		this.controls = controls;
	}

	@Override
	public final void onClick(View v) {
		controls.player.previousTrack();
		controls.refreshView();
	}

};
