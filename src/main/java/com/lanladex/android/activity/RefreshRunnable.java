/*
 * Refreshes the ShareActivity items through its static refreshItems helper and then reloads the
 * list adapter, in that order.
 */
package com.lanladex.android.activity;

final class RefreshRunnable
    implements Runnable
{

    final ShareActivity activity;

    RefreshRunnable(ShareActivity shareactivity)
    {
        activity = shareactivity;
    }

    @Override
    public final void run()
    {
        ShareActivity.refreshItems(activity);
        activity.getItemListView().getAdapter().reload();
    }
}
