/*
 * Runnable that redraws one entry of the item list. It maps the integer in value to a list
 * position through the folder state and rebinds that row's visible child view in place. It falls
 * back to refreshing the whole list when the selection changes or the item has no position.
 */
package com.lanladex.android.activity;

import android.view.View;

import com.lanladex.android.view.ItemInfo;

final class UpdateItemViewRunnable implements Runnable
{
	final FragmentedListActivity activity;
	final Object value;
	UpdateItemViewRunnable(FragmentedListActivity activity, Object value)
	{
		this.activity = activity;
		this.value = value;
	}
	
	@Override
	public final void run()
	{
		if (activity.getFolderState() == null)
		{
			return;
		}
		// value must hold an Integer; any other type throws ClassCastException.
		int item = (Integer) value;
		int position = activity.getFolderState().getViewKind(item);
		if (activity.listFragment.getItemListView() != null && position >= 0)
		{
			// getChildAt takes an index among the visible rows, so the absolute position is offset
			// by the first visible one. For example, position 12 with first visible 10 gives child
			// 2. A row scrolled out of view returns null and is skipped.
			View child = activity.listFragment.getItemListView().getChildAt(
					position
							- activity.listFragment.getItemListView()
									.getFirstVisiblePosition());
			if (child != null)
			{
				ItemInfo info = activity.getFolderState()
						.getEntry(position);
				// When selectItem returns true, the whole list is invalidated rather than just
				// this row.
				if (activity.getFolderState().selectItem(info))
				{
					activity.getFolderState()
							.notifyDataSetInvalidated();
				} else
				{
					activity.getFolderState().bindView(child,
							activity.listFragment.getItemListView(), info, position);
				}
			}
		} else if (position == -1)
		{
			// Reached when the list view is null or the position is negative; only -1 triggers a
			// full change notification.
			activity.getFolderState().notifyDataSetChanged();
		}
	}
}
