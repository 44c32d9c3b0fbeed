/*
 * Cancel button of the folder download dialog: it cancels the listing task if one is running and
 * drops the reference, then closes the dialog and finishes the activity.
 */
package com.lanladex.android.dialog;

import android.content.DialogInterface;

final class FolderDownloadCancelListener implements DialogInterface.OnClickListener {

    final FolderDownloadDialog dialog;

    FolderDownloadCancelListener(FolderDownloadDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (this.dialog.downloadTask != null) {
            this.dialog.downloadTask.cancel(true);
            this.dialog.downloadTask = null;
        }
        dialog.dismiss();
        this.dialog.finish();
    }
}
