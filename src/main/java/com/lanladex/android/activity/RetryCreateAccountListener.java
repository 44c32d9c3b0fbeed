/*
 * Retry button for a failed account creation. It closes the dialog, reads the form fields again by
 * view id and starts creation directly, without the checks CreateAccountClickListener runs.
 */
package com.lanladex.android.activity;

import android.content.DialogInterface;
import android.widget.TextView;

import com.lanladex.android.R;

final class RetryCreateAccountListener
implements
	DialogInterface.OnClickListener
{
	final CreateAccountActivity activity;
	
	RetryCreateAccountListener(final CreateAccountActivity activity)
	{
		this.activity = activity;
	}//RetryCreateAccountListener()
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		dialog.dismiss();
		
		TextView userField = this.activity.findViewById(R.id.userInput);
		TextView emailField = this.activity.findViewById(R.id.emailInput);
		TextView passwordField = this.activity.findViewById(R.id.passwordInput);
		TextView passwordHintField = this.activity.findViewById(R.id.passwordHint);
		TextView promocodeField = this.activity.findViewById(R.id.promocodeInput);
		
		// Username and email are trimmed; the password and hint are passed exactly as typed.
		this.activity.startAccountCreation(userField.getText().toString().trim(), emailField.getText().toString().trim(), passwordField.getText().toString(), passwordHintField.getText().toString(), promocodeField.getText().toString());
	}//onClick()
	
}//RetryCreateAccountListener
