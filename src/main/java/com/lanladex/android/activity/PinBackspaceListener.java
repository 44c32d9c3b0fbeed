/*
 * Acts as the backspace key of the PIN pad: it deletes the character before the cursor, or the
 * selected range, in the PIN field. It then asks ScreenLockActivity to refresh the status message
 * and the confirm button.
 */
package com.lanladex.android.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

final class PinBackspaceListener implements View.OnClickListener {
	final ScreenLockActivity activity;
	final EditText pinInput;
	final TextView messageView;
	final Button confirmButton;

	PinBackspaceListener(ScreenLockActivity lockActivity, EditText editText, TextView textView, Button button) {
		this.activity = lockActivity;
		this.pinInput = editText;
		this.messageView = textView;
		this.confirmButton = button;
	}

	@Override
	public final void onClick(View view) {
		if (pinInput.getText().length() > 0) {
			int start = pinInput.getSelectionStart();
			int end = pinInput.getSelectionEnd();
			// A selection made backwards reports start after end, so the two values are swapped
			// first.
			if (start > end) {
				int temp = start;
				start = end;
				end = temp;
			}
			String currentValue = pinInput.getText().toString();
			if (start == end) {
				// "1234" with the cursor at 2 becomes "1" + "34" = "134"; at cursor 0, max(0, -1)
				// = 0 leaves the text unchanged.
				pinInput.setText(currentValue.substring(0, Math.max(0, start - 1)) + currentValue.substring(end, currentValue.length()));
			} else {
				// Selecting 1 to 3 in "1234" gives "1" + "4" = "14".
				pinInput.setText(currentValue.substring(0, start) + currentValue.substring(end, currentValue.length()));
			}
			// The cursor moves to start - 1 (or to start after a range), clamped between 0 and the new length.
			pinInput.setSelection(Math.max(0, Math.min(pinInput.getText().length(), start == end ? start - 1 : start)));
		}
		// The status refresh runs even when the field was already empty.
		activity.updatePinStatus(messageView, pinInput, confirmButton);
	}
}
