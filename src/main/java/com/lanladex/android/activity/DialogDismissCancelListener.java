/*
 * Handles cancelling a LoginActivity dialog: it only dismisses the dialog and changes no other
 * state.
 */
package com.lanladex.android.activity;

import android.content.DialogInterface;

final class DialogDismissCancelListener implements DialogInterface.OnCancelListener {
	final LoginActivity activity;

	DialogDismissCancelListener(LoginActivity loginActivity) {
		this.activity = loginActivity;
	}

	public final void onCancel(DialogInterface dialogInterface) {
		dialogInterface.dismiss();
	}
}
