/*
 * Handles cancelling the log progress dialog: it first asks SendLogDialog to stop the log
 * collection task and then dismisses the progress dialog.
 */
package com.lanladex.android.dialog;

import android.content.DialogInterface;

final class LogProgressCancelListener
    implements android.content.DialogInterface.OnCancelListener
{
    final SendLogDialog sendLogDialog;

    LogProgressCancelListener(SendLogDialog sendlogdialog)
    {
        sendLogDialog = sendlogdialog;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        sendLogDialog.cancelLogTask();
        dialoginterface.dismiss();
    }
}
