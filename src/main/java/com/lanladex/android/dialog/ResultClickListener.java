package com.lanladex.android.dialog;

import android.content.Intent;
import android.view.View;

final class ResultClickListener
    implements android.view.View.OnClickListener
{
    final IFolderSelectionDialog selectionDialog;

    ResultClickListener(IFolderSelectionDialog ifolderselectiondialog)
    {
        selectionDialog = ifolderselectiondialog;
    }

    @Override
    public final void onClick(View view)
    {
        Intent intent = new Intent();
        // Returns the key bytes of the folder now open under extra.itemKey.
        intent.putExtra("extra.itemKey", selectionDialog.getLanladexList().getCurrentParent().getInfoHash().toBytes());
        // -1 is Activity.RESULT_OK. The result must be set before finish to reach the caller.
        selectionDialog.setResult(-1, intent);
        selectionDialog.finish();
    }
}
