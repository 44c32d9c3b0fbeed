package com.lanladex.android.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Retry reopens dialog 18 with the same arguments the first attempt used.
 */
final class FolderDownloadRetryListener implements DialogInterface.OnClickListener {
	FolderDownloadRetryListener(FolderDownloadDialog folderDownloadDialog, Bundle args) {
		this.dialog = folderDownloadDialog;
		this.args = args;
	}
	
	final FolderDownloadDialog dialog;
	final Bundle args;

	@Override
	public final void onClick(DialogInterface dialog, int which) {
        // The failed files start again as Continue starts them: the current dialog is dismissed,
        // then dialog 18 is shown.
        new FolderDownloadConfirmListener(this.dialog, this.args).onClick(dialog, which);
	}
}
