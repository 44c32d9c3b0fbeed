/*
 * When a dialog is cancelled, cancels the given AsyncTask with interruption allowed and closes the
 * ShareActivity.
 */
package com.lanladex.android.activity;

import android.content.DialogInterface;
import android.os.AsyncTask;

final class CancelTaskListener2
    implements android.content.DialogInterface.OnCancelListener
{

    final ShareActivity activity;
    final AsyncTask task;

    CancelTaskListener2(ShareActivity shareactivity, AsyncTask asynctask)
    {
        activity = shareactivity;
        task = asynctask;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface)
    {
        task.cancel(true);
        // The activity finishes straight after the cancel request and does not wait for the task
        // to stop.
        activity.finish();
    }
}
