/*
 * Click handler that finishes the IFolderSelectionDialog it was built with, closing the selection
 * screen; it sets no result itself.
 */
package com.lanladex.android.dialog;

import android.view.View;

final class DialogCloseClickListener implements android.view.View.OnClickListener
{
    final IFolderSelectionDialog selectionDialog;

    DialogCloseClickListener(IFolderSelectionDialog ifolderselectiondialog)
    {
        selectionDialog = ifolderselectiondialog;
    }

    @Override
    public final void onClick(View view)
    {
        selectionDialog.finish();
    }
}
