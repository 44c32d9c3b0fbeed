package com.lanladex.android.activity;

import android.view.View;

import com.lanladex.android.view.ItemInfo;

/**
 * Redraws the ShareActivity list entry for an item id after that item changes, and does nothing
 * while the activity has no list adapter.
 */
final class ItemUpdateRunnable
    implements Runnable
{

    final ShareActivity activity;
    final Object itemId;

    ItemUpdateRunnable(ShareActivity shareactivity, Object obj)
    {
        activity = shareactivity;
        itemId = obj;
    }

    @Override
    public final void run()
    {
        if(activity.getListAdapter() != null)
        {
            // itemId must hold an Integer, or the cast throws ClassCastException.
            int i = ((Integer)itemId).intValue();
            int j = activity.getItemListView().getAdapter().getViewKind(i);
            // getViewKind maps the id to a list position; any negative result draws no single row,
            // and only -1 triggers a full data change notice.
            if(j >= 0)
            {
                // Child views are indexed from the first visible row, so position 10 with row 7
                // first visible is child 3; rows scrolled out of view give null and are skipped.
                View view = activity.getItemListView().getChildAt(j - activity.getItemListView().getFirstVisiblePosition());
                if(view != null)
                {
                    ItemInfo iteminfo = activity.getItemListView().getAdapter().getEntry(j);
                    // A true result from selectItem invalidates the whole list; otherwise only
                    // this row is rebound in place.
                    if(activity.getItemListView().getAdapter().selectItem(iteminfo))
                    {
                        activity.getItemListView().getAdapter().notifyDataSetInvalidated();
                    } else
                    {
                        activity.getItemListView().getAdapter().bindView(view, activity.getItemListView(), iteminfo, j);
                    }
                }
            } else
            if(j == -1)
            {
                activity.getItemListView().getAdapter().notifyDataSetChanged();
            }
        }
    }
}
