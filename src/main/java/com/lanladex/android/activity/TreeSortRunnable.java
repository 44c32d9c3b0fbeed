/*
 * Second stage of a tree refresh, run on the UI thread: it processes every id in the fragment's
 * openedIds, refreshes the tree view, then empties the set and clears refreshScheduled.
 */
package com.lanladex.android.activity;

import java.util.Iterator;

final class TreeSortRunnable
    implements Runnable
{

    final TreeRefreshRunnable refresher;

    TreeSortRunnable(TreeRefreshRunnable treerefreshrunnable)
    {
        refresher = treerefreshrunnable;
    }

    @Override
    public final void run()
    {
        // The openedIds lock is held across iterating, clearing and resetting the flag.
        synchronized(refresher.fragment.openedIds)
        {
            String message = "refreshing and sorting tree items. size:" + refresher.fragment.openedIds.size() + " :" + refresher.fragment.openedIds.toString();
            Integer integer;
            // For each id, TreeFragment.access$100 runs first and then sortChildren for that id,
            // as the loop's update step.
            for(Iterator iterator = refresher.fragment.openedIds.iterator(); iterator.hasNext(); refresher.fragment.getTreeAdapter().sortChildren(integer.intValue()))
            {
                integer = (Integer)iterator.next();
                TreeFragment.access$100(refresher.fragment, integer.intValue());
            }
            refresher.fragment.getTreeAdapter().refreshView();
            refresher.fragment.openedIds.clear();
            // refreshScheduled is cleared only after openedIds is empty, still inside the lock.
            refresher.fragment.refreshScheduled.set(false);
        }
    }
}
