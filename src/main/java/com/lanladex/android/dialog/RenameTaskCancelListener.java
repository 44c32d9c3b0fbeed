/*
 * Button handler that works in two steps: while a rename task exists it cancels the task, clears
 * the reference and keeps the dialog open, and when none exists it finishes the RenameDialog.
 */
package com.lanladex.android.dialog;

import android.content.DialogInterface;

final class RenameTaskCancelListener implements DialogInterface.OnClickListener
{
    final RenameDialog renameDialog;

    RenameTaskCancelListener(RenameDialog renamedialog)
    {
        renameDialog = renamedialog;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        if(renameDialog.renameTask != null)
        {
            renameDialog.renameTask.cancel(true);
            renameDialog.renameTask = null;
            return;
        } else
        {
            renameDialog.finish();
            return;
        }
    }
}
