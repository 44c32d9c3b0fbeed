/*
 * OK-button handler for the message dialogs of SendLogDialog; it only dismisses the dialog it is
 * attached to.
 */
package com.lanladex.android.dialog;

import android.content.DialogInterface;

final class LogMessageDismissListener
    implements android.content.DialogInterface.OnClickListener
{
    final SendLogDialog sendLogDialog;

    LogMessageDismissListener(SendLogDialog sendlogdialog)
    {
        sendLogDialog = sendlogdialog;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i)
    {
        dialoginterface.dismiss();
    }
}
