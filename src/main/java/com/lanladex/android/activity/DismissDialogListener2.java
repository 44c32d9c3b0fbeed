package com.lanladex.android.activity;

import android.content.DialogInterface;

/**
 * Listener to dismiss the dialog by clicking on the button
 */

final class DismissDialogListener2
    implements android.content.DialogInterface.OnClickListener
{

    final ShareActivity activity;

    DismissDialogListener2(ShareActivity shareactivity)
    {
        activity = shareactivity;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface1, int i)
    {
        // removeDialog rather than dismissDialog, so dialog 14 is rebuilt by onCreateDialog next
        // time.
        activity.removeDialog(14);
    }
}
