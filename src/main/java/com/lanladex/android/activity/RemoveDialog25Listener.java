/*
 * Dialog button handler that removes the activity's restore-items confirmation dialog, so the next
 * time it is shown it is built again.
 */
package com.lanladex.android.activity;

import android.content.DialogInterface;

final class RemoveDialog25Listener implements DialogInterface.OnClickListener 
{
	final FragmentedListActivity activity;
	RemoveDialog25Listener(FragmentedListActivity activity) 
	{
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dlg, int btn)
	{
		activity.removeDialog(FragmentedListActivity.RESTORE_ITEMS_CONFIRMATION);
	}
}
