package com.lanladex.android.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Keypad key 7 passes its digit with the PIN field, message view and confirm button to
 * ScreenLockActivity.appendDigit.
 */
final class PinDigitSevenListener implements View.OnClickListener {
	final ScreenLockActivity activity;
	final TextView messageView;
	final EditText pinInput;
	final Button confirmButton;

	PinDigitSevenListener(ScreenLockActivity lockActivity, TextView textView, EditText editText, Button button) {
		this.activity = lockActivity;
		this.messageView = textView;
		this.pinInput = editText;
		this.confirmButton = button;
	}

	@Override
	public final void onClick(View view) {
		ScreenLockActivity.appendDigit(activity, messageView, pinInput, confirmButton, 7);
	}
}
