/*
 * On confirmation, closes the remove-item confirmation dialog and starts a DeleteItemTask on the
 * key stored under "extra.itemUniqueKey". The task is kept in the activity's trashTask field.
 */
package com.lanladex.android.activity;

import android.content.DialogInterface;
import android.os.Bundle;

final class DeleteTaskStarter implements DialogInterface.OnClickListener
{
	final FragmentedListActivity activity;
	final Bundle extras;
	
	DeleteTaskStarter(FragmentedListActivity activity, Bundle extras) 
	{
		this.activity = activity;
		this.extras = extras;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int button)
	{
		activity.removeDialog(FragmentedListActivity.REMOVE_ITEM_CONFIRMATION);
		activity.trashTask = new DeleteItemTask(this, activity, extras);
		// Tags the task with the remove-item progress request code before it runs.
		activity.trashTask.setRequestCode(FragmentedListActivity.REMOVE_ITEM_PROGRESS);
		activity.trashTask.execute(new byte[][]{extras.getByteArray("extra.itemUniqueKey")});
	}
}
