/*
 * Dialog button handler that removes the activity's remove-item confirmation dialog, so the next
 * time it is shown it is built again.
 */
package com.lanladex.android.activity;

import android.content.DialogInterface;

final class RemoveDialog10Listener implements DialogInterface.OnClickListener 
{
	final FragmentedListActivity activity;
	RemoveDialog10Listener(FragmentedListActivity activity)
	{
		this.activity = activity;
	}
	@Override
	public final void onClick(DialogInterface dlg, int i)
	{
		activity.removeDialog(FragmentedListActivity.REMOVE_ITEM_CONFIRMATION);
	}
}
