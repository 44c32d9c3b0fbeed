/*
 * Start button of the folder download dialog: it closes the dialog and launches FolderDownloadTask
 * for the item key in the Bundle.
 */
package com.lanladex.android.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

final class FolderDownloadStartListener implements DialogInterface.OnClickListener {

    final FolderDownloadDialog dialog;
    final Bundle args;

    FolderDownloadStartListener(FolderDownloadDialog folderDownloadDialog, Bundle args) {
        this.dialog = folderDownloadDialog;
        this.args = args;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        // The dialog serves as both owner and activity; storing the task in downloadTask lets the
        // cancel listener stop it.
        this.dialog.downloadTask = new FolderDownloadTask(this.dialog, this.dialog, args);
        this.dialog.downloadTask.execute(new byte[][]{args.getByteArray("extra.itemUniqueKey")});
    }
}
