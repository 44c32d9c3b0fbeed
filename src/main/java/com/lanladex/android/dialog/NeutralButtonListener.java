/*
 * Passes a view click on the alert's neutral button to the owning ButtonDialog's neutralListener
 * with the alert and BUTTON_NEUTRAL; that listener is read at click time, so a later replacement
 * is the one called.
 */
package com.lanladex.android.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

final class NeutralButtonListener implements View.OnClickListener {
	NeutralButtonListener(ButtonDialog owner, AlertDialog alertDialog) {
		this.owner = owner;
		this.dialog = alertDialog;
	}
	
	final ButtonDialog owner;
	final AlertDialog dialog;

	@Override
	public final void onClick(View v) {
        this.owner.neutralListener.onClick(this.dialog, DialogInterface.BUTTON_NEUTRAL);
    }
}
