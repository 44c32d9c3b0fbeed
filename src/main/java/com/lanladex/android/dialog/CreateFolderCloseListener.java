/*
 * Button handler that finishes the CreateFolderDialog whichever button it is attached to; the
 * button index argument is ignored, so every click closes the screen.
 */
package com.lanladex.android.dialog;

import android.content.DialogInterface;

final class CreateFolderCloseListener
    implements android.content.DialogInterface.OnClickListener
{
    final CreateFolderDialog createFolderDialog;

    CreateFolderCloseListener(CreateFolderDialog createfolderdialog)
    {
        createFolderDialog = createfolderdialog;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        createFolderDialog.finish();
    }
}
