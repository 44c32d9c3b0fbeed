/*
 * Handles the two broadcasts sent from the upload notification. A dismissal empties the done,
 * failed and both processed sets of the owning UploadNotificationManager. A tap clears only the
 * processed sets and redraws the notification.
 */
package com.lanladex.android.service.jobs.uploads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class NotificationActionReceiver extends BroadcastReceiver {

    final UploadNotificationManager manager;

    NotificationActionReceiver(UploadNotificationManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String msg = "onReceive() action: " + intent.getAction();
        // The sets are changed under the manager's lock, which the upload threads' reports hold too.
        synchronized (manager) {
            // The active set is left alone, so running uploads are still shown on the next redraw.
            if (intent.getAction().equals(UploadNotificationManager.ACTION_DELETE)) {
                manager.failedJobs.clear();
                manager.doneJobs.clear();
                manager.processedDoneJobs.clear();
                manager.processedFailedJobs.clear();
            }
            if (intent.getAction().equals(UploadNotificationManager.ACTION_OPEN_DASHBOARD)) {
                manager.processedDoneJobs.clear();
                manager.processedFailedJobs.clear();
                // If every set is now empty, updateNotification cancels the notification and
                // unregisters this receiver.
                manager.updateNotification();
            }
        }
    }
}
