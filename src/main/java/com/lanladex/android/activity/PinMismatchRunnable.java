/*
 * Runs after the delay that PinSubmitListener posts for a wrong unlock PIN. It closes the wait
 * dialog if it is still showing, turns the keypad back on, selects the whole entered PIN and shows
 * the wrong-PIN message.
 */
package com.lanladex.android.activity;

import android.app.ProgressDialog;

import com.lanladex.android.R;

final class PinMismatchRunnable implements Runnable {
	final PinSubmitListener listener;
	final ProgressDialog dialog;

	PinMismatchRunnable(PinSubmitListener submitListener, ProgressDialog progressDialog) {
		this.listener = submitListener;
		this.dialog = progressDialog;
	}

	@Override
	public final void run() {
		// The isShowing check skips dismissing a dialog that has already closed.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		ScreenLockActivity.setKeypadEnabled(listener.activity, true);
		listener.pinInput.setSelection(0, listener.pinInput.getText().length());
		listener.messageView.setText(R.string.screen_lock_wrong_pin);
	}
}
