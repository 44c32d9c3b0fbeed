/*
 * Cancels an upload picked from JobsActivity's context menu and shows progress dialog 8 while it
 * works. onPreExecute shows the dialog, worded as cancelling for a ReplaceFileUploadJob and as
 * deleting otherwise. removeUpload finds the job by menu position among owned jobs only, aborts
 * and persists it, removes it from the shared job list and posts JOB_REMOVED. onPostExecute
 * dismisses the dialog, and on failure persists the job it was given and shows a toast.
 */
package com.lanladex.android.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.Toast;

import com.lanladex.android.R;
import com.lanladex.android.service.jobs.uploads.ReplaceFileUploadJob;
import com.lanladex.android.service.jobs.uploads.UploadJob;
import com.lanladex.android.service.jobs.uploads.UploadJobList;

import app.event2.EventType;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Task which removes an {@link UploadJob} from the queue while a progress dialog is shown.
 */
final class RemoveUploadTask extends AsyncTask {

    /**
     * Its position indexes the list of jobs where isOwner is true, so it must match a view that
     * lists only owned jobs in the same order.
     */
    final AdapterView.AdapterContextMenuInfo menuInfo;

    /**
     * Used for dialog and toast texts and for the persist on failure; the job actually removed is
     * the one at the menu position.
     */
    final com.lanladex.android.service.jobs.uploads.UploadJob uploadJob;

    final JobsActivity activity;

    RemoveUploadTask(JobsActivity activity, com.lanladex.android.service.jobs.uploads.UploadJob uploadJob, AdapterView.AdapterContextMenuInfo menuInfo) {
        this.activity = activity;
        this.uploadJob = uploadJob;
        this.menuInfo = menuInfo;
    }

    /* (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected final Object doInBackground(Object[] arg0) {
        try {
            return this.removeUpload();
        } catch (RuntimeException e) {
            return Boolean.FALSE;
        }
    }

    /* (non-Javadoc)
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected final void onPostExecute(Object result) {
        Boolean success = (Boolean) result;
        // Dismisses the dialog shown in onPreExecute, whether removal succeeded or failed.
        activity.removeDialog(8);
        if (!success) {
            uploadJob.persist();
            String msg = String.format(this.activity.getString(uploadJob instanceof ReplaceFileUploadJob ? R.string.cancel_upload_error : R.string.delete_file_failed), this.uploadJob.getName());
            Toast.makeText(this.activity, msg, Toast.LENGTH_LONG).show();
        }
    }

    /* (non-Javadoc)
     * @see android.os.AsyncTask#onPreExecute()
     */
    @Override
    protected final void onPreExecute() {
        Bundle data = new Bundle();
        data.putString("extra.progressText", String.format(this.activity.getString(uploadJob instanceof ReplaceFileUploadJob ? R.string.cancel_upload : R.string.delete_file), uploadJob.getName()));
        this.activity.showDialog(8, data);
    }

    private Boolean removeUpload() {
        UploadJobList uploads = activity.getLanladexService().getUploadManager().jobList;
        int position = menuInfo.position;
        // The lock on the job list is held while copying, filtering and removing, so position and
        // list stay consistent. For example, with jobs [A owned, B not owned, C owned], position 1
        // selects C.
        synchronized (uploads) {
            List filtered = new LinkedList(uploads.jobs);
            for (Iterator it = filtered.iterator(); it.hasNext();) {
                if (!((UploadJob) it.next()).isOwner()) {
                    it.remove();
                }
            }
            UploadJob selectedJob = (UploadJob) filtered.remove(position);
            selectedJob.abort();
            selectedJob.persist();
            // The job is aborted and persisted before it leaves the real list.
            uploads.jobs.remove(selectedJob);
        }
        // JOB_REMOVED is posted after the lock is released, and only when removal succeeded.
        uploads.service.getApp().getEventManager().post(EventType.JOB_REMOVED, null);
        return true;
    }
}
