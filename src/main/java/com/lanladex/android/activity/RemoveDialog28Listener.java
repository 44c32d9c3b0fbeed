/*
 * Dialog button handler that removes the activity's clear-trash confirmation dialog, so the next
 * time it is shown it is built again.
 */
package com.lanladex.android.activity;

import android.content.DialogInterface;

final class RemoveDialog28Listener implements DialogInterface.OnClickListener 
{
	final FragmentedListActivity activity;
	
	RemoveDialog28Listener(FragmentedListActivity activity) 
	{
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		activity.removeDialog(FragmentedListActivity.CLEAR_TRASH_TASK_CONFIRMATION);	
	}
}
