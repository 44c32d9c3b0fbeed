package com.lanladex.android.streaming;

import android.widget.SeekBar;

/**
 * Turns user drags into seeks and stops the periodic refresh while the drag lasts.
 */
final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

	final PlaybackControls controls;

	SeekBarListener(PlaybackControls controls) {
		this.controls = controls;
	}

	@Override
	public final void onStartTrackingTouch(SeekBar bar) {
		controls.userSeeking = true;
		// Remove progress updater, we'll manually set the progress
		controls.progressHandler.removeMessages(2);

	}

	@Override
	public final void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
		if(!fromuser) {
			// We're not interested in programmatically generated
			// changes to the progress bar's position.
			return;
		}
		// use long to avoid overflow
		long realPosition = ((long)controls.player.getDuration() * progress) / 1000L;
		// Example: progress 250 on a 200000 ms track seeks to 50000 ms.
		final int pos = (int) realPosition;
		// Seeks on every user move, not only when the drag ends.
		controls.player.seekTo(pos);

		if(controls.currentTimeView != null) {
			controls.currentTimeView.setText(controls.formatTime(pos));
		}
	}

	@Override
	public final void onStopTrackingTouch(SeekBar bar) {
		// Cleared before updateProgress, which does nothing while seeking is true.
		controls.userSeeking = false;

		controls.updateProgress();
		controls.updatePauseButton();
		// Ensure that progress is properly updated in the future.
		controls.progressHandler.sendEmptyMessage(2);
	}
};
