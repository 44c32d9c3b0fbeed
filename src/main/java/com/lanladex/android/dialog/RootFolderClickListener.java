/*
 * Click handler that points the folder dialog at the default download folder as a plain,
 * non-parent FolderEntry, then rebuilds the list by calling populateList.
 */
package com.lanladex.android.dialog;

import android.view.View;

import com.lanladex.android.AppPreferences;

final class RootFolderClickListener implements View.OnClickListener
{
    final FolderSelectionDialog folderDialog;

    RootFolderClickListener(FolderSelectionDialog dialog)
    {
        folderDialog = dialog;
    }

    @Override
    public final void onClick(View v)
    {
        folderDialog.currentDirectory = new FolderEntry(folderDialog, AppPreferences.getDefaultDownloadFolder(), false);
        folderDialog.populateList();
    }
}
