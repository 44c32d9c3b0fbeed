/*
 * Finishes the RenameDialog when its dialog is cancelled, so cancelling the rename prompt closes
 * the whole rename screen.
 */
package com.lanladex.android.dialog;

import android.content.DialogInterface;

final class RenameCancelListener
    implements android.content.DialogInterface.OnCancelListener
{
    final RenameDialog renameDialog;

    RenameCancelListener(RenameDialog renamedialog)
    {
        renameDialog = renamedialog;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        renameDialog.finish();
    }
}
