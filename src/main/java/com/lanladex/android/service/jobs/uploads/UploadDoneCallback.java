/*
 * Listener that onDone registers on the uploaded item; any event from it calls onDone again to
 * recheck the item.
 */
package com.lanladex.android.service.jobs.uploads;

import app.access.ElementEvent;
import app.callback.EventListener;
import torrent.Torrent;

final class UploadDoneCallback implements EventListener {

	final AbstractUploadJob job;

	UploadDoneCallback(AbstractUploadJob job) {
		this.job = job;
	}

	@Override
	public final void dispatchEvent(Torrent sender, ElementEvent event,
			Object source) {
		job.onDone();
	}

}
