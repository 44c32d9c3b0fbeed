/*
 * Handles a dialog button for LoginActivity by clearing the stored credentials and then dismissing
 * the dialog, whichever button index is passed.
 */
package com.lanladex.android.activity;

import android.content.DialogInterface;

import com.lanladex.android.AppPreferences;

final class ClearCredentialsDismissListener implements DialogInterface.OnClickListener {
	final LoginActivity activity;

	ClearCredentialsDismissListener(LoginActivity loginActivity) {
		this.activity = loginActivity;
	}

	public final void onClick(DialogInterface dialogInterface, int i) {
		AppPreferences.clearCredentials(activity);
		dialogInterface.dismiss();
	}
}
