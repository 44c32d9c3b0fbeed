/*
 * Click handler for a view in FolderSelectionDialog that closes the dialog by finishing it,
 * without saving any selection.
 */
package com.lanladex.android.dialog;

import android.view.View;

final class CancelClickListener implements View.OnClickListener
{
    final FolderSelectionDialog folderDialog;

    CancelClickListener(FolderSelectionDialog dialog)
    {
        folderDialog = dialog;
    }

    @Override
    public final void onClick(View v)
    {
        folderDialog.finish();
    }
}
