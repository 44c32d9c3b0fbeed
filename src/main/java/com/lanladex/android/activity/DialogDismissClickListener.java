/*
 * Handles a dialog button by dismissing the dialog first and then passing the owning activity to
 * LoginActivity.onConnectionDialogClosed.
 */
package com.lanladex.android.activity;

import android.content.DialogInterface;

final class DialogDismissClickListener implements DialogInterface.OnClickListener {
	final LoginActivity activity;

	DialogDismissClickListener(LoginActivity loginActivity) {
		this.activity = loginActivity;
	}

	public final void onClick(DialogInterface dialogInterface, int i) {
		dialogInterface.dismiss();
		LoginActivity.onConnectionDialogClosed(activity);
	}
}
