/*
 * Negative-button handler for folder creation that works in two steps: while a folder-name load is
 * pending it cancels that work and leaves the dialog open, and otherwise it finishes the dialog.
 */
package com.lanladex.android.dialog;

import android.content.DialogInterface;

final class CreateFolderNegativeListener
    implements android.content.DialogInterface.OnClickListener
{
    final CreateFolderDialog createFolderDialog;

    CreateFolderNegativeListener(CreateFolderDialog createfolderdialog)
    {
        createFolderDialog = createfolderdialog;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        if(createFolderDialog.folderNameLoader != null)
        {
            createFolderDialog.folderNameLoader.cancel(true);
            // Clearing the reference means the next press finds it null and finishes the dialog.
            createFolderDialog.folderNameLoader = null;
            return;
        } else
        {
            createFolderDialog.finish();
            return;
        }
    }
}
