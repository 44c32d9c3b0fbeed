/*
 * Keeps the login button's enabled state matched to the two login fields after each edit of any
 * text this watcher is attached to.
 */
package com.lanladex.android.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

final class LoginFieldsTextWatcher implements TextWatcher {
	final LoginActivity activity;
	final Button loginButton;

	LoginFieldsTextWatcher(LoginActivity loginActivity, Button button) {
		this.activity = loginActivity;
		this.loginButton = button;
	}

	@Override
	public final void afterTextChanged(Editable editable) {
		// Needs at least four username characters and a non-empty password, both counted
		// untrimmed: "abc" keeps the button off, while "abcd" with "x" turns it on.
		loginButton.setEnabled(activity.usernameField.getText().length() > 3 && activity.passwordField.getText().length() > 0);
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}

}
