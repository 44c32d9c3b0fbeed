/*
 * Handles the login button: it hides the soft keyboard for the clicked view's window and then
 * starts a login attempt through LoginActivity.attemptLogin.
 */
package com.lanladex.android.activity;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class HideKeyboardClickListener implements View.OnClickListener {
	final LoginActivity activity;

	HideKeyboardClickListener(LoginActivity object) {
		this.activity = object;
	}

	@Override
	public final void onClick(View view) {
		((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		LoginActivity.attemptLogin(activity);
	}
}
