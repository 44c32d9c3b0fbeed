/*
 * Click handler that points the folder dialog at the default camera folder as a plain FolderEntry
 * and then rebuilds the list; the three locals all refer to the same dialog.
 */
package com.lanladex.android.dialog;

import android.view.View;

import com.lanladex.android.AppPreferences;

import java.io.File;

final class StorageRootClickListener implements View.OnClickListener
{
    final FolderSelectionDialog folderDialog;

    StorageRootClickListener(FolderSelectionDialog dialog)
    {
        folderDialog = dialog;
    }

    @Override
    public final void onClick(View v)
    {
        FolderSelectionDialog dialog = folderDialog, dialog1 = folderDialog;
        FolderSelectionDialog dialog2 = folderDialog;
        File file = AppPreferences.getDefaultCameraFolder();
        dialog.currentDirectory = new FolderEntry(dialog1, file, false);
        folderDialog.populateList();
    }
}
