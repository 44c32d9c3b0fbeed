/*
 * Dialog button handler that cancels the activity's restoreAllTask with interruption and drops the
 * reference. A click when no task exists has no effect.
 */
package com.lanladex.android.activity;

import android.content.DialogInterface;

final class CancelRestoreListener implements DialogInterface.OnClickListener
{
	final FragmentedListActivity activity;
	CancelRestoreListener(FragmentedListActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) 
	{
		if (activity.restoreAllTask != null)
		{
			activity.restoreAllTask.cancel(true);
			activity.restoreAllTask = null;
		}
		
	}
}
