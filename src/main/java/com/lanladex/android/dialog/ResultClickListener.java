package com.lanladex.android.dialog;

import android.app.Activity;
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
        // The result must be set before finish to reach the caller.
        selectionDialog.setResult(Activity.RESULT_OK, intent);
        selectionDialog.finish();
    }
}
