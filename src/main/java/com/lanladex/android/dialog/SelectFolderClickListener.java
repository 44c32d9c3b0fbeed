/*
 * Click handler that stores the folder currently shown in FolderSelectionDialog as the photo
 * source folder preference and then finishes the dialog.
 */
package com.lanladex.android.dialog;

import android.view.View;

import com.lanladex.android.AppPreferences;

final class SelectFolderClickListener implements View.OnClickListener
{
    final FolderSelectionDialog folderDialog;

    SelectFolderClickListener(FolderSelectionDialog dialog)
    {
        folderDialog = dialog;
    }

    @Override
    public final void onClick(View v)
    {
        AppPreferences.setPhotoSourceFolder(folderDialog, folderDialog.currentDirectory);
        folderDialog.finish();
    }
}
