/*
 * Click handler that toggles playback, pausing when playing and starting otherwise, then sets the
 * button icon from the new state.
 */
package com.lanladex.android.streaming;

import android.view.View;

final class PauseClickListener implements View.OnClickListener {

	final PlaybackControls controls;

	PauseClickListener(PlaybackControls controls) {
		this.controls = controls;
	}

	@Override
	public final void onClick(View v) {
		if(controls.player.isPlaying()) {
			controls.player.pause();
		} else {
			controls.player.start();
		}
		controls.updatePauseButton();
	}

};
