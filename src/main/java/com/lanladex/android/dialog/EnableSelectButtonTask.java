/*
 * Background task that waits for the TorrentSession passed as its first parameter to become ready.
 * On success it enables the dialog's select button only when the list adapter reports that files
 * can be added.
 */
package com.lanladex.android.dialog;

import android.content.Context;

import async.BackgroundTask;
import app.error.FlaggedException;
import torrent.TorrentSession;

final class EnableSelectButtonTask extends BackgroundTask
{
    final IFolderSelectionDialog selectionDialog;

    EnableSelectButtonTask(IFolderSelectionDialog ifolderselectiondialog, Context context)
    {
        super(context, null, null);
        selectionDialog = ifolderselectiondialog;
    }

    @Override
    protected final Object runInBackground(Object aobj[])
        throws FlaggedException, InterruptedException
    {
        ((TorrentSession[])aobj)[0].awaitReady(0);
        return Boolean.valueOf(true);
    }

    /**
     * Errors are ignored here, so the button keeps its current state.
     */
    @Override
    protected final void onError(Context context, Exception exception)
    {
    }

    @Override
    protected final void onSuccess(Context context, Object obj)
    {
        try
        {
            // A FlaggedException from the adapter is swallowed, which leaves the button's enabled
            // state unchanged.
            selectionDialog.selectButton.setEnabled(selectionDialog.getLanladexList().getAdapter().canAddFiles());
        }
        catch (FlaggedException flaggedexception) { }
    }
}
