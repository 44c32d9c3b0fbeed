/*
 * Dialog button handler that dismisses the clicked dialog and leaves the activity untouched.
 */
package com.lanladex.android.activity;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener
{
	final FragmentedListActivity activity;
	DismissDialogListener(FragmentedListActivity activity)
	{
		this.activity = activity;
	}

	
	@Override
	public final void onClick(DialogInterface dlg, int button)
	{
		dlg.dismiss();
	}
}
