/*
 * Finishes the FolderDownloadDialog it was given when the dialog it is attached to is cancelled,
 * such as by the back key.
 */
package com.lanladex.android.dialog;

import android.content.DialogInterface;

final class FolderDownloadCancelListener2 implements DialogInterface.OnCancelListener {
	FolderDownloadCancelListener2(FolderDownloadDialog folderDownloadDialog) {
		this.dialog = folderDownloadDialog;
	}
	
	final FolderDownloadDialog dialog;

	@Override
	public final void onCancel(DialogInterface dialog) {
        this.dialog.finish();
	}
}
