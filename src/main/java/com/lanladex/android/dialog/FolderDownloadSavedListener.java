/*
 * Shows a long toast naming the local folder the download was saved to, then finishes the
 * activity. The localized string is a format pattern, and String.format places the path from
 * extra.localFilePath into it.
 */
package com.lanladex.android.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.lanladex.android.R;

final class FolderDownloadSavedListener implements DialogInterface.OnClickListener {

    final FolderDownloadDialog dialog;
    final Bundle args;

    FolderDownloadSavedListener(FolderDownloadDialog folderDownloadDialog, Bundle args) {
        this.dialog = folderDownloadDialog;
        this.args = args;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String message = this.dialog.getString(R.string.folder_download_saved_to);
        Toast t = Toast.makeText(this.dialog, String.format(message, args.getString("extra.localFilePath")),
                Toast.LENGTH_LONG);
        t.show();
        this.dialog.finish();
    }
}
