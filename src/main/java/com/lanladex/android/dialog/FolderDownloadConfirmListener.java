/*
 * Confirm button shown after a partial listing. It restores the file count, total size and pending
 * entries that FolderDownloadTask saved in the Bundle, hands them to the download controller with
 * the replace-files preference, and shows dialog 18.
 */
package com.lanladex.android.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

import com.lanladex.android.AppPreferences;
import download2.FolderDownloadStats;

final class FolderDownloadConfirmListener implements DialogInterface.OnClickListener {

    final FolderDownloadDialog dialog;
    final Bundle args;

    FolderDownloadConfirmListener(FolderDownloadDialog folderDownloadDialog, Bundle args) {
        this.dialog = folderDownloadDialog;
        this.args = args;
    }

    @Override
    public final void onClick(DialogInterface di, int which) {
        di.dismiss();
        FolderDownloadStats stats = new FolderDownloadStats();
        // These are read back from the keys written by the task's partial-failure path; getInt and
        // getLong yield 0 when a key is absent.
        stats.filesTotal = args.getInt("extra.folderFiles");
        stats.folderSize = args.getLong("extra.folderSize");
        dialog.getLanladexService().getDownloadController()
                .startFolderDownload(FolderDownloadDialog.readDownloadEntries(this.dialog, args.getByteArray("extra.itemsToDownload")), stats,
                        AppPreferences.isReplaceFiles(dialog));
        dialog.showDialog(18, args);
    }
}
