/*
 * Button handler that finishes the RenameDialog on any click, whichever button was pressed.
 */
package com.lanladex.android.dialog;

import android.content.DialogInterface;

final class RenameDismissListener implements DialogInterface.OnClickListener
{
    final RenameDialog renameDialog;

    RenameDismissListener(RenameDialog renamedialog)
    {
        renameDialog = renamedialog;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        renameDialog.finish();
    }
}
