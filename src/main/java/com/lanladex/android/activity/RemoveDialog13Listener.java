/*
 * Dialog button handler that removes the activity's failed-file-access dialog, so the next time it
 * is shown it is built again.
 */
package com.lanladex.android.activity;

import android.content.DialogInterface;

final class RemoveDialog13Listener implements DialogInterface.OnClickListener
{
	final FragmentedListActivity activity;
	RemoveDialog13Listener(FragmentedListActivity activity) 
	{
		this.activity = activity;
	}
	@Override
	public final void onClick(DialogInterface dlg, int i)
	{
		activity.removeDialog(FragmentedListActivity.FAILED_FILE_ACCESS);
	}
}
