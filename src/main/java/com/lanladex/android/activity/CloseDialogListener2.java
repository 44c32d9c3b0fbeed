package com.lanladex.android.activity;

import android.content.DialogInterface;

final class CloseDialogListener2
    implements android.content.DialogInterface.OnClickListener
{

    final ShareActivity activity;

    CloseDialogListener2(ShareActivity shareactivity)
    {
        activity = shareactivity;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        // Removes dialog 15 so the next showDialog creates it anew.
        activity.removeDialog(15);
    }
}
