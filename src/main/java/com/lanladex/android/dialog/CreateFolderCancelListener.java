/*
 * Finishes the CreateFolderDialog when its dialog is cancelled, for example by the back key, so
 * cancelling the prompt closes the whole screen.
 */
package com.lanladex.android.dialog;

import android.content.DialogInterface;

final class CreateFolderCancelListener
    implements android.content.DialogInterface.OnCancelListener
{
    final CreateFolderDialog createFolderDialog;

    CreateFolderCancelListener(CreateFolderDialog createfolderdialog)
    {
        createFolderDialog = createfolderdialog;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        createFolderDialog.finish();
    }
}
