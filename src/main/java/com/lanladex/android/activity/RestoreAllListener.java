package com.lanladex.android.activity;

import android.content.DialogInterface;
import android.os.Bundle;

final class RestoreAllListener implements DialogInterface.OnClickListener 
{
	final FragmentedListActivity activity;
	final Bundle extras;
	RestoreAllListener(FragmentedListActivity activity, Bundle extras) 
	{
		this.activity = activity;
		this.extras = extras;
	}
	
	@Override
	public final void onClick(DialogInterface dlg, int i)
	{
		
		// Closes dialog 25, then deletes the item in extras from the trash under request code 26.
		activity.removeDialog(FragmentedListActivity.RESTORE_ITEMS_CONFIRMATION);
		// Kept in restoreAllTask so CancelRestoreListener can cancel it.
		activity.restoreAllTask = new RestoreAllTask(this, activity, extras);
		activity.restoreAllTask.setRequestCode(FragmentedListActivity.CLEAR_TRASH_TASK_PROGRESS);
		activity.restoreAllTask.execute(new byte[][]{extras.getByteArray("extra.itemUniqueKey")});
	} 
}
