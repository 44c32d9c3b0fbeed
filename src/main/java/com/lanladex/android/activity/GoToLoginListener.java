/*
 * Leaves account creation for the login screen. It sets result code 3, starts or brings forward
 * LoginActivity with the new-account extra, then finishes.
 */
package com.lanladex.android.activity;

import android.content.DialogInterface;
import android.content.Intent;

final class GoToLoginListener
implements
	DialogInterface.OnClickListener
{
	final CreateAccountActivity activity;
	
	GoToLoginListener(final CreateAccountActivity activity)
	{
		this.activity = activity;
	}//GoToLoginListener()
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		activity.setResult(3);
		Intent intent = new Intent(this.activity, LoginActivity.class);
		// REORDER_TO_FRONT brings a LoginActivity already in the task forward instead of stacking
		// another one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("extra.newAccount", true);
		activity.startActivity(intent);
		activity.finish();
	}//onClick()
	
}//GoToLoginListener
