/*
 * On confirmation, closes the clear-trash confirmation dialog and starts a ClearTrashTask on the
 * item whose key is stored in the extras under "extra.itemUniqueKey".
 */
package com.lanladex.android.activity;

import android.content.DialogInterface;
import android.os.Bundle;

final class ClearTrashListener implements DialogInterface.OnClickListener
{
	final FragmentedListActivity activity;
	final Bundle extras;
	ClearTrashListener(FragmentedListActivity activity, Bundle extras) 
	{
		this.activity = activity;
		this.extras = extras;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int btn)
	{
		activity.removeDialog(FragmentedListActivity.CLEAR_TRASH_TASK_CONFIRMATION);
		// Kept in clearTrashTask so CancelClearTrashListener can cancel it.
		activity.clearTrashTask = new ClearTrashTask(this, activity, extras);
		activity.clearTrashTask.setRequestCode(FragmentedListActivity.CLEAR_TRASH_TASK_INITIATING);
		// The key travels as token 0 of a byte[][], which ClearTrashTask casts back in
		// runInBackground.
		activity.clearTrashTask.execute(new byte[][]{extras.getByteArray("extra.itemUniqueKey")});
	}
}
