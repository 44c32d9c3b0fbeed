/*
 * Closes the dialog it is attached to when its button is pressed, leaving the account form as it
 * was.
 */
package com.lanladex.android.activity;

import android.content.DialogInterface;

final class CancelDialogListener
implements
	DialogInterface.OnClickListener
{
	final CreateAccountActivity activity;
	
	CancelDialogListener(final CreateAccountActivity activity)
	{
		this.activity = activity;
	}//CancelDialogListener()
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		dialog.dismiss();
	}//onClick()
	
}//CancelDialogListener
