/*
 * Prompts for a PIN for LoginActivity. A confirmed value is saved with the current time through
 * AppPreferences.savePin, a login attempt follows, and true is returned for every value, including
 * an empty one.
 */
package com.lanladex.android.activity;

import android.content.Context;

import com.lanladex.android.AppPreferences;
import com.lanladex.android.R;
import com.lanladex.android.dialog.TextInputDialog;

final class PinDialog extends TextInputDialog {
    final LoginActivity activity;

    PinDialog(LoginActivity loginActivity, Context context) {
        super(context, R.string.dialog_pin_title, R.string.dialog_pin_message);
        this.activity = loginActivity;
    }

    @Override
    public final boolean onInputConfirmed(String value) {
        AppPreferences.savePin(activity, value, System.currentTimeMillis());
        LoginActivity.attemptLogin(activity);
        return true;
    }
}
