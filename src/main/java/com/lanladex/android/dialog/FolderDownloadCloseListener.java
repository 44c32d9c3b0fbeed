/*
 * Close button handler: finishes the FolderDownloadDialog it was given for any button, ignoring
 * the which argument.
 */
package com.lanladex.android.dialog;

import android.content.DialogInterface;

final class FolderDownloadCloseListener implements DialogInterface.OnClickListener {
	FolderDownloadCloseListener(FolderDownloadDialog folderDownloadDialog) {
		this.dialog = folderDownloadDialog;
	}
	
	final FolderDownloadDialog dialog;

	@Override
	public final void onClick(DialogInterface dialog, int which) {
        this.dialog.finish();
	}
}
