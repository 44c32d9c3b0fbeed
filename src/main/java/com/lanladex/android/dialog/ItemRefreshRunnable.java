package com.lanladex.android.dialog;

import android.view.View;

import com.lanladex.android.view.ItemInfo;

/**
 * Runnable that refreshes one row of the selection dialog's list, keyed by an Integer passed as an
 * Object. The adapter maps the key to a position with getViewKind. A result of -1 refreshes the
 * whole list, and other negative values do nothing.
 */
final class ItemRefreshRunnable
    implements Runnable
{
    final IFolderSelectionDialog selectionDialog;
    final Object index;

    ItemRefreshRunnable(IFolderSelectionDialog ifolderselectiondialog, Object obj)
    {
        selectionDialog = ifolderselectiondialog;
        index = obj;
    }

    @Override
    public final void run()
    {
        if(selectionDialog.getListAdapter() != null) { 
            int i = ((Integer)index).intValue();
            int j = selectionDialog.getLanladexList().getAdapter().getViewKind(i);
            if(j >= 0)
            {
                // getChildAt takes an index among the visible children, so position 12 with first
                // visible position 10 maps to child 2; a row that is off screen gives null.
                View view = selectionDialog.getLanladexList().getChildAt(j - selectionDialog.getLanladexList().getFirstVisiblePosition());
                // Only update rows that are currently visible
                if(view != null)
                {
                	ItemInfo iteminfo = selectionDialog.getLanladexList().getAdapter().getEntry(j);
                    // When selecting the entry reports a change, the whole data set is invalidated
                    // and the single-row bind is skipped.
                    if(selectionDialog.getLanladexList().getAdapter().selectItem(iteminfo))
                    {
                        selectionDialog.getLanladexList().getAdapter().notifyDataSetInvalidated();
                        return;
                    }
                    selectionDialog.getLanladexList().getAdapter().bindView(view, selectionDialog.getLanladexList(), iteminfo, j);
                }
            } else
            if(j == -1)
                selectionDialog.getLanladexList().getAdapter().notifyDataSetChanged();
        }
    }
}
