/*
 * Finishes the DetailsDialog it was given when the dialog this listener is attached to is
 * cancelled, such as by the back key.
 */
package com.lanladex.android.dialog;

import android.content.DialogInterface;

final class DetailsDialogCancelListener implements DialogInterface.OnCancelListener {
	DetailsDialogCancelListener(DetailsDialog detailsDialog) {
		this.dialog = detailsDialog;
	}
	
	final DetailsDialog dialog;

	@Override
	public final void onCancel(DialogInterface dialog) {
        this.dialog.finish();
    }
}
