package app.transfer;

import app.access.ElementEvent;
import app.item.BaseItem;
import app.jobs.JobStatus;
import app.resources.Messages;

import jobs.Job;
import jobs.JobList;

import listeners.JobListener;

import java.io.IOException;

/**
 * Tracks the state of the jobs that transfer a file.
 */
public final class FileTransfer implements JobListener {
    private BaseItem session;
    public JobList taskGroup;

    /**
     * Jobs whose isDone2() is true are tracked in uploadPart, all others in downloadPart; either
     * may be null.
     */
    private Job downloadPart, uploadPart;

    /**
     * Creates a new instance.
     * @param session the session
     * @param taskGroup the job list
     */
    public FileTransfer(final BaseItem session, final JobList taskGroup) {
        this.session = session;
        this.taskGroup = taskGroup;
        // Registers weakly with every job in the group so that its state and progress callbacks
        // arrive here.
        for (final Job se: taskGroup.items) {
            se.addWeakListener(this);
        }
    }

    /**
     * Returns whether the download part is set and not yet terminal.
     * @return true if the download part is active.
     */
    public final boolean hasActiveTask() {
        return downloadPart != null && !downloadPart.getStatus().isDone();
    }

    /**
     * Fire on state changed. Updates the tracked job and notifies the
     * session listeners.
     */
    public final void onStateChanged(Job job, JobStatus status, IOException cause) {
        // The job's kind picks the slot; a done job is swapped for another unfinished job of the
        // same kind, or null.
        if (job.isDone2()) {
            uploadPart = findReplacement(job, status);
        } else {
            downloadPart = findReplacement(job, status);
        }
        // Listeners are always notified, even when the slot has just become null.
        session.getListeners().onElementEvent(session, ElementEvent.TRANSFER_STATE, job);
    }

    /**
     * If the status is done, look for another job of the same kind that is
     * not terminal yet; otherwise keep the given job.
     */
    private Job findReplacement(final Job job, final JobStatus status) {
        // Returns the first non-terminal job of the same kind, in list order, or null if none is
        // left.
        if (status.isDone()) {
            final boolean isUpload = job.isDone2();
            for (final Job candidate: taskGroup.items) {
                if (candidate.isDone2() == isUpload && !candidate.getStatus().isDone()) {
                    return candidate;
                }
            }
            return null;
        }
        return job;
    }

    /**
     * Process progress information.
     */
    public final void onProgress(Job job, int progress, int max) {
        // A job that is not yet tracked is handed on with RUNNING, so it takes over the slot for
        // its kind.
        if (job != downloadPart && job != uploadPart) {
            if (job.isDone2()) {
                uploadPart = findReplacement(job, JobStatus.RUNNING);
            } else {
                downloadPart = findReplacement(job, JobStatus.RUNNING);
            }
        }
        session.getListeners().onElementEvent(session, ElementEvent.TRANSFER_PROGRESS, null);
    }

    /**
     * Convert to string.
     * @return the string.
     */
    public final String toString() {
        final JobStatus status;
        // Only a group of exactly one job, or no group, gets a status text; the upload part's
        // status takes precedence over the download part's.
        if (taskGroup != null && taskGroup.items.length != 1) {
            status = null;
        } else {
            if (uploadPart != null) {
                status = uploadPart.getStatus().getState();
            } else if (downloadPart != null) {
                status = downloadPart.getStatus().getState();
            } else {
                status = null;
            }
        }
        if (status != null) {
            switch (status) {
                case RUNNING:
                    return hasActiveTask()
                        ? Messages.translate("MFile.Downloading")
                        : Messages.translate("MFile.Uploading");
                case RESTING:
                    return Messages.translate("MFile.Scheduled");
            }
        }
        // Null for any other status, for multi-job groups, and when no part is tracked.
        return null;
    }

}
