package com.lanladex.android.activity;

import app.error.FlaggedException;
import android.content.Context;

import torrent.TorrentSession;
import async.BackgroundTask;

final class ListRefreshTask extends BackgroundTask
{

    final ShareActivity activity;
    ListRefreshTask(ShareActivity shareactivity, Context context)
    {
        super(context, null, null);
        activity = shareactivity;
    }

    @Override
    protected final Object runInBackground(Object params[])
        throws FlaggedException, InterruptedException
    {
        // params must be a TorrentSession array with at least one element. Only the first element
        // is loaded.
        TorrentSession[] directoryItem = (TorrentSession[])params;
        directoryItem[0].loadChildren(0);
        return Boolean.valueOf(true);
    }

    @Override
    protected final void onSuccess(Context context, Object obj)
    {
        try
        {
            // A failed privilege check leaves the upload button in its previous state.
            activity.uploadButton.setEnabled(activity.getItemListView().getAdapter().canAddFiles());
        }
        catch(FlaggedException flaggedexception) { }
    }

    /**
     * Failures are ignored, so the button keeps its current state.
     */
    @Override
    protected final void onError(Context context, Exception exception)
    {
    }
}
