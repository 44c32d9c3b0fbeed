/*
 * Button handler for account-creation dialogs that only dismisses the dialog, leaving the activity
 * and its form as they were.
 */
package com.lanladex.android.activity;

import android.content.DialogInterface;

final class DismissDialogListener3
implements
	DialogInterface.OnClickListener
{
	final CreateAccountActivity activity;
	
	DismissDialogListener3(final CreateAccountActivity activity)
	{
		this.activity = activity;
	}//DismissDialogListener3()
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		dialog.dismiss();
	}//onClick()
	
}//DismissDialogListener3
