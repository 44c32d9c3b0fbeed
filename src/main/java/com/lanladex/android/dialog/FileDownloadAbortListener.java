/*
 * Abort button handler for the file download screen: it posts DOWNLOAD_ABORT with no payload
 * through the app's event manager, then closes the alert and finishes the screen.
 */
package com.lanladex.android.dialog;

import android.content.DialogInterface;

import app.event2.EventType;

final class FileDownloadAbortListener implements DialogInterface.OnClickListener {
	FileDownloadAbortListener(FileDownloadDialog fileDownloadDialog) {
		this.dialog = fileDownloadDialog;
	}
	
	final FileDownloadDialog dialog;

	@Override
	public final void onClick(DialogInterface dialog, int which) {
        this.dialog.getLanladexService().getApp().getEventManager().post(EventType.DOWNLOAD_ABORT, null);
        // Here dialog is the clicked DialogInterface parameter, not the field.
        dialog.dismiss();
        this.dialog.finish();
	}
}
