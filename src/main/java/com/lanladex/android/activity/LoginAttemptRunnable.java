/*
 * Runs one login step for LoginActivity, chosen by the service state, and does nothing if the
 * service is null. While the service is NOT_RUNNING or STARTING, dialog 1 is shown for a pending
 * login or autoLogin, and autoLogin also logs in with the field contents. Once STARTED, a pending
 * login first fills the fields from stored preferences; then it or autoLogin logs in and shows
 * dialog 2 with the username in "extra.username". LOGGING_IN only shows dialog 2, LOGGED_IN
 * reloads the items, and a ServiceException shows dialog 34.
 */
package com.lanladex.android.activity;

import android.os.Bundle;

import com.lanladex.android.AppPreferences;
import com.lanladex.android.service.ServiceException;
import com.lanladex.android.service.LanladexService;

final class LoginAttemptRunnable implements Runnable {
	final LoginActivity activity;
	final boolean autoLogin;

	LoginAttemptRunnable(LoginActivity loginActivity, boolean force) {
		activity = loginActivity;
		autoLogin = force;
	}

	public final void run() {
		try {
			String password;
			String username;
			LanladexService lanladexService = activity.getService();
			if (lanladexService != null) {
				AppPreferences.getPinCode(activity);
				AppPreferences.getPinTimestamp(activity);
				switch (lanladexService.getState()) {
				case NOT_RUNNING:
				case STARTING:
					if (LoginActivity.isLoginPending(activity) || autoLogin) {
						// The current dialog is dismissed before the next one is shown, so the new
						// dialog replaces the old.
						activity.dismissCurrentDialog();
						activity.showDialog(1);
					}
					if (autoLogin) {
						// Only the username is trimmed: "  bob " becomes "bob", while spaces in
						// the password are kept.
						username = activity.usernameField.getText().toString().trim();
						password = activity.passwordField.getText().toString();
						lanladexService.login(username, password);
					}
					break;
				case STARTED:
					if (LoginActivity.isLoginPending(activity)) {
						// A pending login is checked before autoLogin, and its stored username and
						// password overwrite whatever was typed.
						activity.usernameField.setText(AppPreferences.getUsername(activity));
						activity.passwordField.setText(AppPreferences.getPassword(activity));
						username = activity.usernameField.getText().toString().trim();
						password = activity.passwordField.getText().toString();
						lanladexService.login(username, password);
						activity.dismissCurrentDialog();
						Bundle args = new Bundle();
						// The dialog's username is read from the field again after the login call.
						args.putString("extra.username", activity.usernameField.getText().toString().trim());
						activity.showDialog(2, args);
					} else if (autoLogin) {
						username = activity.usernameField.getText().toString().trim();
						password = activity.passwordField.getText().toString();
						lanladexService.login(username, password);
						activity.dismissCurrentDialog();
						Bundle args = new Bundle();
						args.putString("extra.username", activity.usernameField.getText().toString().trim());
						activity.showDialog(2, args);
					}
					break;
				case LOGGING_IN:
					activity.dismissCurrentDialog();
					Bundle args = new Bundle();
					args.putString("extra.username", activity.usernameField.getText().toString().trim());
					activity.showDialog(2, args);
					break;
				case LOGGED_IN:
					activity.reloadItems();
					break;
				}
			}
		} catch (ServiceException e) {
			activity.showDialog(34);
		}
	}
}
