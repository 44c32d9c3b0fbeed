/*
 * Finish button of the folder download dialog; it only finishes the hosting activity, without
 * dismissing the dialog or posting any event.
 */
package com.lanladex.android.dialog;

import android.content.DialogInterface;

final class FolderDownloadFinishListener implements DialogInterface.OnClickListener {

    final FolderDownloadDialog dialog;

    FolderDownloadFinishListener(FolderDownloadDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.dialog.finish();
    }
}
