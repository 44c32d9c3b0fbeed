/*
 * Lifecycle states of an upload job, each with string resources for the notification ticker, title
 * and body text. isFinished covers DONE, FAILED and ABORTED, which resume() skips and onProgress
 * detaches from. isActive covers PREPARING and UPLOADING, and WAITING is neither.
 */
package com.lanladex.android.service.jobs.uploads;

import android.content.Context;

import com.lanladex.android.R;

public enum UploadState {
	WAITING(R.string.upload_ticker_pending, R.string.upload_waiting, R.string.upload_text_pending),
	PREPARING(R.string.upload_ticker_running, R.string.upload_running, R.string.upload_text_preparing),
	UPLOADING(R.string.upload_ticker_running, R.string.upload_running, R.string.upload_text_uploading), 
	DONE(R.string.upload_ticker_done, R.string.upload_text_done, R.string.upload_text_done), 
	FAILED(R.string.upload_ticker_failed, R.string.upload_ticker_failed, R.string.upload_text_failed),
	ABORTED(R.string.upload_ticker_running, R.string.upload_running, R.string.upload_text_uploading);

	private UploadState(int ticker, int title, int text) {
		this.ticker = ticker;
		this.title = title;
		this.text = text;
	}

	private int ticker;
	private int title;
	private int text;

	/**
	 * Only the uploading text (used by UPLOADING and ABORTED) formats the progress into it, e.g. 42 becomes "42%".
	 */
	public final String describe (Context context, int progress) {
		return text == R.string.upload_text_uploading
				? context.getString(text, progress + "%")
						: context.getString(text);
	}

	public final boolean isFinished() {
		return this == DONE || this == FAILED || this == ABORTED;
	}

	public final boolean isFailed() {
		return this == FAILED;
	}

	public final boolean isActive() {
		return this == PREPARING || this == UPLOADING;
	}
}
