/*
 * Click listener with an empty body, for a ButtonDialog button that needs a listener but no
 * action.
 */
package com.lanladex.android.dialog;

import android.content.DialogInterface;

final class EmptyClickListener implements DialogInterface.OnClickListener {
	EmptyClickListener(ButtonDialog owner) {
		this.owner = owner;
	}
	
	final ButtonDialog owner;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
