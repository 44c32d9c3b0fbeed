/*
 * Handles cancelling a LoginActivity dialog by clearing the stored credentials through
 * AppPreferences, and does nothing else.
 */
package com.lanladex.android.activity;

import android.content.DialogInterface;

import com.lanladex.android.AppPreferences;

final class LoginCancelListener implements DialogInterface.OnCancelListener {
	final LoginActivity activity;

	LoginCancelListener(LoginActivity loginActivity) {
        this.activity = loginActivity;
    }

    public final void onCancel(DialogInterface dialogInterface) {
        AppPreferences.clearCredentials(activity);
    }
}
