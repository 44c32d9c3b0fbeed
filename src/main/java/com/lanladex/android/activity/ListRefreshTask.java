package com.lanladex.android.activity;

import android.content.Context;

import torrent.TorrentSession;
import protocol.ConnectionException;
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
        throws ConnectionException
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
            // A ConnectionException leaves the upload button in its previous state.
            activity.uploadButton.setEnabled(activity.getItemListView().getAdapter().canUpload());
        }
        catch(ConnectionException connectionexception) { }
    }

    /**
     * Failures are ignored, so the button keeps its current state.
     */
    @Override
    protected final void onError(Context context, Exception exception)
    {
    }
}
