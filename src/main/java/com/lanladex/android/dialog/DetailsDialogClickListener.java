/*
 * Finishes the DetailsDialog it was given when any button of the dialog is clicked; the button
 * index is ignored.
 */
package com.lanladex.android.dialog;

import android.content.DialogInterface;

final class DetailsDialogClickListener implements DialogInterface.OnClickListener {
	DetailsDialogClickListener(DetailsDialog detailsDialog) {
		this.dialog = detailsDialog;
	}
	
	final DetailsDialog dialog;

	@Override
	public final void onClick(DialogInterface dialog, int which) {
        this.dialog.finish();
    }
}
