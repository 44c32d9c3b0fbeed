/*
 * Abort button of the folder download dialog: it closes the dialog, posts FOLDER_DOWNLOAD_ABORT
 * and then DOWNLOAD_ABORT with no payload through the application event manager, and finishes the
 * activity.
 */
package com.lanladex.android.dialog;

import android.content.DialogInterface;

import app.event2.EventType;

final class FolderDownloadAbortListener implements DialogInterface.OnClickListener {

    final FolderDownloadDialog dialog;

    FolderDownloadAbortListener(FolderDownloadDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.dialog.getLanladexService().getApp().getEventManager().post(EventType.FOLDER_DOWNLOAD_ABORT, null);
        this.dialog.getLanladexService().getApp().getEventManager().post(EventType.DOWNLOAD_ABORT, null);
        this.dialog.finish();
    }
}
