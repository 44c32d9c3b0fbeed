/*
 * Wires an activity's media buttons, seek bar and time labels to a StreamPlayerControl. Click and
 * seek listeners call back into this object. refreshView redraws the views, then posts message 2
 * to the progress handler, which keeps calling updateProgress while the player plays. The
 * userSeeking flag suspends those updates so a dragged bar is not overwritten. Any view may be
 * missing from the layout, and every use checks for null.
 */
package com.lanladex.android.streaming;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanladex.android.R;

import java.util.Formatter;
import java.util.Locale;

public final class PlaybackControls {

	final StreamPlayerControl player;

	ImageButton pauseButton;
	ImageButton nextButton;
	ImageButton prevButton;
	ProgressBar progressBar;
	private TextView endTimeView;
	TextView currentTimeView;
	StringBuilder timeBuilder;
	Formatter timeFormatter;
	/**
	 * True while the user drags the seek bar; updateProgress and the progress handler leave the
	 * views alone then.
	 */
	boolean userSeeking;

	private View.OnClickListener pauseListener = new PauseClickListener(
			this);

	private View.OnClickListener nextListener = new NextClickListener(
			this);

	private View.OnClickListener prevListener = new PrevClickListener(
			this);

	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBarListener(this);

	Handler progressHandler = new ProgressHandler(this);

	public PlaybackControls(StreamPlayerControl player, Activity parent) {
		this.player = player;
		pauseButton = parent.findViewById(R.id.MediaController_pause);
		if(pauseButton != null) {
			pauseButton.requestFocus();
			pauseButton.setOnClickListener(pauseListener);
		}
		nextButton = parent.findViewById(R.id.MediaController_next);
		if(nextButton != null) {
			nextButton.setOnClickListener(nextListener);
		}
		prevButton = parent.findViewById(R.id.MediaController_prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(prevListener);
		}
		progressBar = parent.findViewById(R.id.MediaController_progress);
		if(progressBar != null) {
			if(progressBar instanceof SeekBar) {
				SeekBar seeker = (SeekBar) progressBar;
				seeker.setOnSeekBarChangeListener(seekListener);
			}
			// Progress runs on a 0..1000 scale regardless of track length, matching the scaling in
			// updateProgress and the seek listener.
			progressBar.setMax(1000);
		}

		endTimeView = parent.findViewById(R.id.MediaController_end_time);
		currentTimeView = parent.findViewById(R.id.MediaController_time_current);
		timeBuilder = new StringBuilder();
		timeFormatter = new Formatter(timeBuilder, Locale.getDefault());

		refreshView();
	}

	final void updatePauseButton() {
		if(pauseButton != null) {
			if (player.isPlaying()) {
				pauseButton.setImageResource(android.R.drawable.ic_media_pause);
			} else {
				pauseButton.setImageResource(android.R.drawable.ic_media_play);
			}
		}
	}

	final void refreshView() {
		updateProgress();
		if(pauseButton != null) {
			pauseButton.requestFocus();
		}
		updatePauseButton();
		progressHandler.sendEmptyMessage(2);
	}

	final String formatTime(int milliseconds) {
		int totalSeconds = milliseconds / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		// The formatter appends to timeBuilder, so it is cleared first; for 3,725,000 ms this
		// gives 1:02:05, for 125,000 ms 02:05.
		timeBuilder.setLength(0);
		return hours > 0 ? timeFormatter.format("%d:%02d:%02d", hours,
				minutes, seconds).toString()
				: timeFormatter.format("%02d:%02d", minutes, seconds)
				.toString();
	}

	final int updateProgress() {
		int position = 0;
		if (player != null && !userSeeking) {
			position = player.getCurrentPosition();
			int duration = player.getDuration();
			if (progressBar != null) {
				if (duration > 0) {
					// use long to avoid overflow

					long realPosition = (1000L * position) / duration;
					progressBar.setProgress((int) realPosition);

				}
				int percent = player.getBufferPercentage();
				// The buffer percentage, 0..100, times 10 lands on the same 0..1000 scale; 40
				// percent shows as 400.
				progressBar.setSecondaryProgress(percent * 10);
			}

			if(endTimeView != null) {
				endTimeView.setText(formatTime(duration));
			}
			if(currentTimeView != null) {
				currentTimeView.setText(formatTime(position));
			}
		}
		// Returns 0 when seeking or when no player is set, and the progress handler uses this
		// value for its delay.
		return position;
	}

}
