/*
 * Deletes an upload job in the background and, for folders whose info hash reports type 2, the
 * matching file as well. deleteItem finds the file in that folder by the job's name, removes it
 * through its parent when it is deletable, and then takes the job out of the upload manager's job
 * list. If the file is already gone, deletion still continues. onError logs the failure and shows
 * a toast, naming the file when one was found before the failure.
 */
package com.lanladex.android.activity;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import app.access.FileName;
import com.lanladex.android.R;
import com.lanladex.roof.fileio.exceptions.DoesNotExistException;
import app.error.FlaggedException;
import protocol.InvalidFileNameException;
import torrent.TorrentSession;
import torrent.Torrent;
import app.events.NoOpListener;
import async.BackgroundTask;

final class DeleteFileTask extends BackgroundTask {

    /**
     * Set by deleteItem once the name lookup succeeds, and read by onError to pick the message. It
     * stays null if the folder step is skipped or no file matches the name.
     */
    private Torrent deletedItem;

    final com.lanladex.android.service.jobs.uploads.UploadJob uploadJob;

    final JobsActivity activity;

    DeleteFileTask(JobsActivity jobsActivity, Context context, com.lanladex.android.service.jobs.uploads.UploadJob uploadJob) {
        super(context, null, null);
        this.activity = jobsActivity;
        this.uploadJob = uploadJob;
    }

    @Override
    protected final Object runInBackground(Object[] objectArray) throws InvalidFileNameException, FlaggedException, InterruptedException {
        return this.deleteItem();
    }

    @Override
    protected final void onSuccess(Context ctx, Object result) {
        Boolean success = (Boolean) result;
        // A false result takes the same path as a failure, with a null exception passed to
        // onError.
        if (!success) {
            this.onError(ctx, null);
        }
    }

    private Boolean deleteItem() throws InvalidFileNameException, FlaggedException, InterruptedException {
        // Only type 2 folders get their stored file removed; for any other folder type only the
        // job is dropped.
        if (uploadJob.getFolder().getInfoHash().getType() == 2) {
            uploadJob.initTransfer();
            TorrentSession parent = (TorrentSession) activity.getLanladexService().getStorageBackend().lookup(uploadJob.getFolder().getInfoHash());
            // The session must be ready before findTorrent is called, and this wait is bounded by
            // 10000 in awaitReady's units.
            parent.awaitReady(10000);
            try {
                deletedItem = parent.findTorrent(new FileName(uploadJob.getName()));
                if (deletedItem != null) {
                    deletedItem.awaitReady(10000);
                    // A file that is not deletable is left in place, but its job is still removed
                    // below.
                    if (deletedItem.isDeletable()) {
                        deletedItem.getParent().remove(new NoOpListener(), deletedItem);
                    }
                }
            } catch (FlaggedException e) {
                // A DoesNotExistException cause means the file no longer exists, so the task goes
                // on to remove the job. Any other FlaggedException aborts the task before the job
                // is touched.
                if (!(e.getCause() instanceof DoesNotExistException)) {
                    throw e;
                }
            }
        }
        // A replace job gets ignoreNewer set before it leaves the job list.
        if (uploadJob instanceof com.lanladex.android.service.jobs.uploads.ReplaceFileUploadJob) {
            ((com.lanladex.android.service.jobs.uploads.ReplaceFileUploadJob) uploadJob).ignoreNewer = true;
        }
        // Runs whether or not a file was found or removed, so the job disappears even when the
        // folder holds no such file.
        activity.getLanladexService().getUploadManager().jobList.removeJob(uploadJob);
        return true;
    }

    /* (non-Javadoc)
     * @see async.BackgroundTask#onError(android.content.Context, java.lang.Exception)
     */
    @Override
    protected final void onError(Context ctx, Exception e) {
        Log.w("lanladex.jobsActivity", "delete failed", e);
        if (deletedItem != null) {
            // The delete_file_failed string is formatted with the found file's display name, while
            // delete_failed is shown without arguments.
            Toast.makeText(ctx, String.format(ctx.getString(R.string.delete_file_failed), deletedItem.getDisplayName()), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(ctx, String.format(ctx.getString(R.string.delete_failed)), Toast.LENGTH_LONG).show();
        }
    }
}
