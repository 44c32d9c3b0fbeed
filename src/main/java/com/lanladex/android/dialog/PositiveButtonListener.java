/*
 * Passes a view click on the alert's positive button to the owning ButtonDialog's positiveListener
 * with the alert and BUTTON_POSITIVE; that listener is read at click time, so a later replacement
 * is the one called.
 */
package com.lanladex.android.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

final class PositiveButtonListener implements View.OnClickListener {
	PositiveButtonListener(ButtonDialog owner, AlertDialog alertDialog) {
		this.owner = owner;
		this.dialog = alertDialog;
	}
	
	final ButtonDialog owner;
	final AlertDialog dialog;

	@Override
	public final void onClick(View v) {
        this.owner.positiveListener.onClick(this.dialog, DialogInterface.BUTTON_POSITIVE);
    }
}
