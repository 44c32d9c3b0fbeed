/*
 * Cancels the pending upload jobs of one item in the background and shows a toast if that fails.
 * runInBackground passes the key arrays to cancelJob, which looks the item up by the first key and
 * calls awaitReady with 10 * 1000 = 10000. If the item is still pending, it aborts and removes
 * every matching job from the shared upload job list while holding that list's lock, then posts
 * JOB_REMOVED once if any job was removed. A false result from cancelJob reaches onSuccess, which
 * hands it to onError so the same message naming the job is shown.
 */
package com.lanladex.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.lanladex.android.R;
import com.lanladex.android.service.jobs.uploads.UploadJob;
import com.lanladex.android.service.jobs.uploads.UploadJobList;

import java.util.Iterator;

import async.BackgroundTask;
import app.error.FlaggedException;
import app.event2.EventType;
import torrent.ItemKey;
import torrent.Torrent;

final class CancelUploadTask extends BackgroundTask {
	final ItemListFragment fragment;
	final Torrent job;

	CancelUploadTask(ItemListFragment fragment, Context context, Bundle bundle, Torrent job) {
		super(context, bundle, null);
		this.fragment = fragment;
		this.job = job;
	}

	@Override
	protected final Object runInBackground(Object[] params) throws FlaggedException, InterruptedException {
		return cancelJob((byte[] []) params);
	}

	@Override
	protected final void onSuccess(Context context, Object result) {
		Boolean success = (Boolean) result;
		// A true result shows nothing; false is passed to onError with a null exception.
		if (!success.booleanValue()) {
			onError(context, null);
		}
	}

	@Override
	protected final void onError(Context context, Exception exception) {
		String msg = context.getString(R.string.cancel_upload_error);
		msg = String.format(msg, job.getName());
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	private Boolean cancelJob(byte[] ...keys) throws FlaggedException, InterruptedException {
		Torrent torrent = fragment.getLanladexService().getStorageBackend().lookupBytes(keys[0]);
		torrent.awaitReady(10 * 1000);

		if (torrent.isPending()) {
			UploadJobList jobList = fragment.getLanladexService().getUploadManager().jobList;
			
			ItemKey key = torrent.getInfoHash();
			boolean changed = false;
			// Iterating and removing happen under the list's own monitor, and it.remove() is what
			// lets removal run during iteration; the local job here hides the field of the same
			// name.
			synchronized(jobList) {
				Iterator<UploadJob> it = jobList.jobs.iterator();
				while (it.hasNext()) {
					UploadJob job = it.next();
					if (key.equals(job.getFileKey())) {
						job.abort();
						it.remove();
						changed = true;
					}
				}
			}
			// The event is posted after the lock is released, and only when at least one job
			// matched.
			if (changed) {
				jobList.service.getApp().getEventManager().post(EventType.JOB_REMOVED, null);
			}
			// A pending item counts as success even when no job matched its key.
			return true;
		} else {
			return false;
		}
	}
}
