/*
 * Saves the browsed folder as the download folder and closes the selection screen. If saving
 * throws IOException, its message is shown as a toast, and the finally block still finishes the
 * activity in both cases.
 */
package com.lanladex.android.dialog;

import android.view.View;
import android.widget.Toast;

import com.lanladex.android.AppPreferences;

import java.io.IOException;

final class FolderSelectionOkListener implements View.OnClickListener {

    final FolderSelectionDialog dialog;

    FolderSelectionOkListener(FolderSelectionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        try {
            AppPreferences.setDownloadFolder(this.dialog, dialog.currentDirectory.getAbsolutePath());
        } catch (IOException e) {
            Toast.makeText(dialog, e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        } finally {
            this.dialog.finish();
        }
    }
}
