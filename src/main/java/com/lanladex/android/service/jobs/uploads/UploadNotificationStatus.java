/*
 * Notification states that combine whether uploads are running with whether some finished or
 * failed. Each carries its small-icon drawable, and isUploading tells updateNotification to show a
 * progress bar and keep the notification ongoing.
 */
package com.lanladex.android.service.jobs.uploads;

import com.lanladex.android.R;

public enum UploadNotificationStatus {

    DONE(R.drawable.sb_ok),
    FAILED(R.drawable.sb_error),
    UPLOADING(R.drawable.sb_up),
    DONE_FAILED(R.drawable.sb_error),
    UPLOADING_FAILED(R.drawable.sb_up),
    UPLOADING_DONE(R.drawable.sb_up),
    UPLOADING_DONE_FAILED(R.drawable.sb_up);

    private final int iconRes;

    UploadNotificationStatus(int i) {
        iconRes = i;
    }

    public final int getIconRes() {
        return iconRes;
    }

    public final boolean isUploading() {
        return this == UPLOADING_FAILED || this == UPLOADING_DONE
                || this == UPLOADING_DONE_FAILED || this == UPLOADING;
    }

}
