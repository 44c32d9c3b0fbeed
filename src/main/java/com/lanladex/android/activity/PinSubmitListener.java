/*
 * Handles the confirm button for each screen-lock step held in activity.step. In steps 0 to 2,
 * each step that passes starts a new ScreenLockActivity with extra.currentStep set to step + 1 and
 * finishes the current one. Step 0 checks the current PIN, step 1 carries the new PIN on as
 * extra.newPIN, and step 2 saves it if the confirmation matches. Step 3 unlocks the session on a
 * correct PIN. The session manager's lockRequired becomes false when a PIN is cleared and true
 * when a new one is saved.
 */
package com.lanladex.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanladex.android.AppPreferences;
import com.lanladex.android.R;

final class PinSubmitListener implements View.OnClickListener {
	final ScreenLockActivity activity;
	final EditText pinInput;
	final TextView messageView;

	PinSubmitListener(ScreenLockActivity lockActivity, EditText editText, TextView textView) {
		this.activity = lockActivity;
		this.pinInput = editText;
		this.messageView = textView;
	}

	@Override
	public final void onClick(View view) {
		switch (activity.step) {
		case 0: {
			String currentPin = AppPreferences.getDecryptedPin(activity);
			String enteredPin = pinInput.getText().toString();
			if (enteredPin.equals(currentPin)) {
				// With clearRequested set, a correct current PIN removes the PIN and ends the lock
				// requirement instead of moving on to step 1.
				if (activity.clearRequested) {
					AppPreferences.setPin(activity, null);
					activity.getLanladexApplication().getSessionManager().lockRequired = false;
					Toast.makeText(activity, activity.getString(R.string.screen_lock_disabled), Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(activity, ScreenLockActivity.class);
					intent.putExtra("extra.currentStep", activity.step + 1);
					activity.startActivity(intent);
				}
				activity.finish();
			} else {
				// A wrong PIN in step 0 empties the field, while step 2 selects the text instead.
				pinInput.getText().clear();
				messageView.setText(R.string.screen_lock_wrong_pin);
			}
			break;
		}
		case 1: {
			Intent intent = new Intent(activity, ScreenLockActivity.class);
			intent.putExtra("extra.currentStep", activity.step + 1);
			intent.putExtra("extra.newPIN", pinInput.getText().toString());
			activity.startActivity(intent);
			activity.finish();
			break;
		}
		case 2: {
			// Relies on the intent that step 1 started carrying extras; a missing extra.newPIN
			// yields null, so the comparison below fails.
			String enteredNewPin = activity.getIntent().getExtras().getString("extra.newPIN");
			String confirmationPin = pinInput.getText().toString();
			if (confirmationPin.equals(enteredNewPin)) {
				AppPreferences.setPin(activity, pinInput.getText().toString());
				activity.getLanladexApplication().getSessionManager().lockRequired = true;
				Toast.makeText(activity, activity.getString(R.string.screen_lock_new_pin_set), Toast.LENGTH_SHORT).show();
				activity.finish();
			} else {
				pinInput.setSelection(0, pinInput.getText().length());
				messageView.setText(R.string.screen_lock_pins_dont_match);
			}
			break;
		}
		case 3: {
			String currentPin = AppPreferences.getDecryptedPin(activity);
			String enteredPin = pinInput.getText().toString();
			if (enteredPin.equals(currentPin)) {
				activity.getLanladexApplication().getSessionManager().unlock();
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
			} else {
				// A wrong unlock PIN locks the keypad and shows a wait dialog; the runnable posted
				// for 3000 ms later restores the keypad and shows the error.
				ScreenLockActivity.setKeypadEnabled(activity, false);
				ProgressDialog dialog = ProgressDialog.show(activity, "", activity.getString(R.string.settings_unlock_wait), false);
				activity.handler.postDelayed(new PinMismatchRunnable(this, dialog), 3000);
			}
			break;
		}
		}
	}
}
