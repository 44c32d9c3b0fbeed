/*
 * Dialog button handler that cancels the activity's restoreTask, interrupting it, and then has the
 * activity reset its restore state.
 */
package com.lanladex.android.activity;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnClickListener 
{
	final FragmentedListActivity activity;
	CancelTaskListener(FragmentedListActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) 
	{
		if (activity.restoreTask != null)
		{
			activity.restoreTask.cancel(true);
			// The reset runs only when a task existed; with no restoreTask the click is ignored.
			activity.resetRestoreState();
		}		
	}

}
