/*
 * Dialog button handler with an empty onClick, so a click has no effect beyond what the dialog
 * itself does.
 */
package com.lanladex.android.activity;

import android.content.DialogInterface;

final class NoopDialogListener implements DialogInterface.OnClickListener 
{
	final FragmentedListActivity activity;
	NoopDialogListener(FragmentedListActivity activity) 
	{
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dlg, int which)
	{
		
	}
}
