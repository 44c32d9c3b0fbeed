/*
 * Tracks upload jobs in five sets: active, done and failed, plus done and failed jobs already
 * shown in a finished summary. It rebuilds one notification from these sets on every change.
 * onJobChanged files a job by its state. updateNotification sweeps finished and stalled jobs out
 * of the active set, computes size-weighted progress and picks a status. When nothing is
 * uploading, it moves done and failed jobs into the processed sets. Set changes happen under the
 * instance lock, which NotificationActionReceiver also takes.
 */
package com.lanladex.android.service.jobs.uploads;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.lanladex.android.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Shows a single notification summarizing the state of all uploads.
 */
public final class UploadNotificationManager {

    /**
     * One fixed id, so each notify replaces the earlier notification and cancel removes it.
     */
    public static final int NOTIFICATION_ID = 7725;
    public static final String LOG_TAG = "lanladex.UploadNotificationManager";
    /**
     * The two action strings must match the filter registered in updateNotification for the
     * receiver to get the taps and dismissals.
     */
    public static final String ACTION_OPEN_DASHBOARD = LOG_TAG + ".openDashboardIntent";
    public static final String ACTION_DELETE = LOG_TAG + ".deleteIntent";
    private final NotificationManager notificationManager;
    private final Set<AbstractUploadJob> activeJobs = new HashSet<AbstractUploadJob>();
    public final Set<AbstractUploadJob> failedJobs = new HashSet<AbstractUploadJob>();
    public final Set<AbstractUploadJob> doneJobs = new HashSet<AbstractUploadJob>();
    /**
     * The processed sets hold jobs already reported in a finished summary;
     * NotificationActionReceiver clears them directly.
     */
    public final Set<AbstractUploadJob> processedDoneJobs = new HashSet<AbstractUploadJob>();
    public final Set<AbstractUploadJob> processedFailedJobs = new HashSet<AbstractUploadJob>();
    private UploadNotificationStatus status = UploadNotificationStatus.UPLOADING;
    /**
     * Percentage from 0 to 100, written only by computeProgress.
     */
    private int progress = 0;
    private final Context context;
    /**
     * Set when it is registered in updateNotification, and reset to null when the notification is
     * cancelled.
     */
    private BroadcastReceiver receiver;

    public UploadNotificationManager(NotificationManager notificationManager, Context context) {
        this.notificationManager = notificationManager;
        this.context = context;
    }

    /**
     * Moves the job into the set matching its state and refreshes the notification.
     */
    public final synchronized void onJobChanged(AbstractUploadJob job) {
        // After each case the job is in at most one set, which keeps the counts in the message
        // from adding a job twice.
        switch (job.getState()) {
            case ABORTED:
                activeJobs.remove(job);
                failedJobs.remove(job);
                doneJobs.remove(job);
                processedDoneJobs.remove(job);
                processedFailedJobs.remove(job);
                break;
            case WAITING:
            case PREPARING:
            case UPLOADING:
                activeJobs.add(job);
                failedJobs.remove(job);
                doneJobs.remove(job);
                processedDoneJobs.remove(job);
                processedFailedJobs.remove(job);
                break;
            case FAILED:
                activeJobs.remove(job);
                failedJobs.add(job);
                doneJobs.remove(job);
                processedDoneJobs.remove(job);
                processedFailedJobs.remove(job);
                break;
            case DONE:
                // A job already counted as failed stays failed even if it later reports DONE. One
                // example is a job that sortCurrentJobs marked as stalled.
                if (processedFailedJobs.contains(job) || failedJobs.contains(job)) {
                    break;
                }
                activeJobs.remove(job);
                doneJobs.add(job);
                processedDoneJobs.remove(job);
                break;
            // Other states change no set, but the notification is still redrawn.
            default:
        }
        updateNotification();
    }

    /**
     * Forgets every job, then redraws the notification from the empty lists.
     */
    public final void clearJobs() {
        synchronized (this) {
            activeJobs.clear();
            failedJobs.clear();
            doneJobs.clear();
            processedDoneJobs.clear();
            processedFailedJobs.clear();
        }
        // Runs after the lock is released; it takes the lock again and, with every set empty,
        // cancels the notification and unregisters the receiver.
        updateNotification();
    }

    public final synchronized void updateNotification() {

        String iamUpdaterText = hashCode() + " updating notification. current:" + activeJobs.size() + " failed:"
                + failedJobs.size() + " done:" + doneJobs.size() + " processedDone:"
                + processedDoneJobs.size() + " processedFailed:"
                + processedFailedJobs.size();
        // Must come before the emptiness check and the progress count, because it moves jobs
        // between sets.
        sortCurrentJobs();

        if ((activeJobs.size() + failedJobs.size() + doneJobs.size() + processedDoneJobs.size() + processedFailedJobs
                .size()) == 0) {
            notificationManager.cancel(NOTIFICATION_ID);
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; that case is ignored.
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
            }
            receiver = null;
            return;
        }

        computeProgress();
        // For example, 2 active, 1 done and 0 failed gives UPLOADING_DONE. With 0 active and 3
        // done, a progress of 100 gives DONE, and anything lower stays UPLOADING_DONE. If active,
        // done and failed are all empty but processed sets are not, no branch matches and status
        // keeps its earlier value.
        if (!activeJobs.isEmpty() && doneJobs.isEmpty() && failedJobs.isEmpty()) {
            status = UploadNotificationStatus.UPLOADING;
        } else if (!activeJobs.isEmpty() && !doneJobs.isEmpty() && failedJobs.isEmpty()) {
            status = UploadNotificationStatus.UPLOADING_DONE;
        } else if (!activeJobs.isEmpty() && doneJobs.isEmpty() && !failedJobs.isEmpty()) {
            status = UploadNotificationStatus.UPLOADING_FAILED;
        } else if (doneJobs.isEmpty() && !failedJobs.isEmpty() && activeJobs.isEmpty()) {
            status = UploadNotificationStatus.FAILED;
        } else if (!doneJobs.isEmpty() && failedJobs.isEmpty() && activeJobs.isEmpty()) {
            status = progress == 100 ? UploadNotificationStatus.DONE : UploadNotificationStatus.UPLOADING_DONE;
        } else if (!doneJobs.isEmpty() && !failedJobs.isEmpty() && activeJobs.isEmpty()) {
            status = progress == 100 ? UploadNotificationStatus.DONE_FAILED : UploadNotificationStatus
                    .UPLOADING_DONE_FAILED;
        } else if (!doneJobs.isEmpty() && !failedJobs.isEmpty() && !activeJobs.isEmpty()) {
            status = UploadNotificationStatus.UPLOADING_DONE_FAILED;
        }

        // Once nothing is uploading, done and failed jobs become processed. The summary then
        // counts them as final, and a later upload starts a fresh uploading count.
        if (!status.isUploading()) {
            processedDoneJobs.addAll(doneJobs);
            doneJobs.clear();
            processedFailedJobs.addAll(failedJobs);
            failedJobs.clear();
        }

        String iamUpdaterTextA = "updating notification. status:" + status + " progress:" + progress + " current:"
                + activeJobs.size() + " failed:" + failedJobs.size() + " done:" + doneJobs.size() + " processedDone:"
                + processedDoneJobs.size() + " processedFailed:" + processedFailedJobs.size();
        String message = "";
        if (status.isUploading()) {
            int active = activeJobs.size();
            int done = doneJobs.size();
            int failed = failedJobs.size();
            // Done jobs not yet processed count as part of the running batch: 2 active and 1 done
            // give the "many" text with 3.
            int sum = active + done;
            if (sum == 1) {
                message += context.getString(R.string.notification_uploading_one) + " ";
            } else if (sum > 1) {
                message += context.getString(R.string.notification_uploading_many, sum) + " ";
            }
            if (failed == 1) {
                message += context.getString(R.string.notification_failed_one);
            } else if (failed > 1) {
                message += context.getString(R.string.notification_failed_many, failed);
            }
        } else {
            // A finished summary counts only the processed sets, because done and failed were just
            // emptied into them.
            int processedDone = processedDoneJobs.size();
            int processedFailed = processedFailedJobs.size();
            if (processedDone == 1) {
                message += context.getString(R.string.notification_uploaded_one) + " ";
            } else if (processedDone > 1) {
                message += context.getString(R.string.notification_uploaded_many, processedDone) + " ";
            }
            if (processedFailed == 1) {
                message += context.getString(R.string.notification_failed_one);
            } else if (processedFailed > 1) {
                message += context.getString(R.string.notification_failed_many, processedFailed);
            }
        }
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(status.getIconRes());
        builder.setContentTitle(context.getString(R.string.notification_uploads_title));
        builder.setContentText(message);
        // support-v4 r7 has no progress bar for notifications; the platform builder has.
        if (status.isUploading()) {
            builder.setProgress(100, progress, false);
        } else {
            builder.setProgress(0, 0, false);
        }
        // Both PendingIntents use request code 0 but different actions, so they stay distinct;
        // their broadcasts reach NotificationActionReceiver.
        final PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_OPEN_DASHBOARD), 0);
        builder.setContentIntent(pi);
        final PendingIntent di = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_DELETE), 0);
        builder.setDeleteIntent(di);

        Notification notification = builder.build();
        // The builder leaves these flags unset, so the XOR sets them. While uploading, the
        // notification is ongoing and cannot be cleared; otherwise it cancels itself when tapped.
        notification.flags ^= status.isUploading() ? (Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT) : Notification.FLAG_AUTO_CANCEL;


        // Registered once and kept while the notification is shown; its callbacks lock this
        // manager.
        if (receiver == null) {
            receiver = new NotificationActionReceiver(UploadNotificationManager.this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_DELETE);
            intentFilter.addAction(ACTION_OPEN_DASHBOARD);
            context.registerReceiver(receiver, intentFilter);
        }
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Moves finished jobs and uploads without progress for a minute out of the active set.
     */
    private void sortCurrentJobs() {
        // Iterator.remove is needed to drop entries from the HashSet while looping over it.
        for (Iterator<AbstractUploadJob> iterator = activeJobs.iterator(); iterator.hasNext(); ) {
            AbstractUploadJob currentJob = iterator.next();
            if (currentJob.getState().isFinished()) {
                iterator.remove();
                if (currentJob.getState().isFailed()) {
                    failedJobs.add(currentJob);
                } else {
                    doneJobs.add(currentJob);
                }
                continue;
            }
            // An UPLOADING job whose progressTime is more than 60000 ms old counts as failed; a
            // progressTime of -1 skips the check.
            if (currentJob.getState() == UploadState.UPLOADING && currentJob.progressTime != -1) {
                if ((currentJob.progressTime + 60 * 1000) < System.currentTimeMillis()) {
                    iterator.remove();
                    failedJobs.add(currentJob);
                }
            }
        }
    }

    /**
     * Computes the overall progress in percent, weighted by job size.
     */
    private void computeProgress() {
        // Sets are compared by content, so empty sets collapse into one entry, which changes no
        // sum.
        Set<Set<AbstractUploadJob>> sets = new HashSet<Set<AbstractUploadJob>>(2);
        sets.add(activeJobs);
        sets.add(doneJobs);
        sets.add(failedJobs);
        long done = 0;
        long total = 0;
        for (Set<AbstractUploadJob> set : sets) {
            for (AbstractUploadJob job : set) {
                long s = job.size;
                if (job.getState().isFinished()) {
                    done += s;
                } else {
                    int p = job.progress;
                    if (p >= 0 && p < 100) {
                        // Example: a finished job of size 400 and an active one of size 600 at 50
                        // give done 400 + 300 = 700 out of 1000, which is 70 percent. A negative
                        // progress adds nothing.
                        done += s * p / 100;
                    } else if (p >= 100) {
                        done += s;
                    }
                }
                total += s;
            }
        }

        // A total of 0 gives 100. A result above 100 is logged and also gives 100.
        if (total > 0) {
            final int p = (int) (100 * done / total);
            if (p <= 100) {
                progress = p;
                return;
            }
            Log.w(LOG_TAG, "calculated progress:" + p + "%");
        }
        progress = 100;
    }
}
