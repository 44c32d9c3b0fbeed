/*
 * Progress tracker for roof folders: it forwards each byte delta to the job's onProgress as a
 * running total and percentage. It holds one error recorded by abort(), resume() or run(), and
 * onComplete throws that error back wrapped in an AbortException.
 */
package com.lanladex.android.service.jobs.uploads;

import app.fault.AbortException;
import lombok.SneakyThrows;
import app.events.ProgressListener;
import app.events.TaskObserver;

public final class UploadProgressTracker implements TaskObserver,
		ProgressListener {

	private final AbstractUploadJob job;

	private boolean complete;
	private long transferred;
	private final long total;

	private Throwable error;

	private String description;

	public UploadProgressTracker(AbstractUploadJob job, long total) {
		this.job = job;
		this.total = total;
		this.transferred = 0;
		this.complete = false;
	}

	@Override
	public final void onError(Throwable e) {
		// A later call overwrites the earlier error; null clears it.
		error = e;
	}

	/** TaskListener#onComplete declares only TaskAbortedException; the abort is thrown through it unchecked. */
	@Override
	@SneakyThrows
	public final void onComplete() {
		if (error != null) {
			throw new AbortException(error);
		}
	}

	@Override
	public final void onProgress(long delta) {
		transferred += delta;
		job.onProgress(null, (int) transferred, percent());
	}

	private final int percent() {
		// 100L keeps the product in long; e.g. 512 of 2048 bytes gives 25, and a zero total gives
		// 0 instead of dividing by zero.
		return complete ? 100 : transferred != 0 && total != 0 ? (int) (100L * transferred / total) : 0;
	}

	@Override
	public final String toString() {
		return description + " (" + percent() + "%)";
	}

}
