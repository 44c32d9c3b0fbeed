/*
 * Confirm handler of the folder download options: it saves the two check boxes as the
 * include-subfolders and replace-files preferences, closes the options dialog and starts a
 * FolderDownloadTask for the item key in the arguments.
 */
package com.lanladex.android.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;

import com.lanladex.android.AppPreferences;

final class FolderDownloadOptionsListener implements DialogInterface.OnClickListener {
	FolderDownloadOptionsListener(FolderDownloadDialog folderDownloadDialog, CheckBox firstBox,
			CheckBox secondBox, Bundle args) {
		this.dialog = folderDownloadDialog;
		this.firstBox = firstBox;
		this.secondBox = secondBox;
		this.args = args;
	}
	
	final FolderDownloadDialog dialog;
	final CheckBox firstBox;
	final CheckBox secondBox;
	final Bundle args;

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		AppPreferences.setIncludeSubfolders(this.dialog, this.firstBox.isChecked());
		AppPreferences.setReplaceFiles(this.dialog, this.secondBox.isChecked());
        dialog.dismiss();
        // The running task is kept in downloadTask.
        this.dialog.downloadTask = new FolderDownloadTask(this.dialog, this.dialog, this.args);
        this.dialog.downloadTask.setDialogId(32);
        // The key goes in as the only element of an array of byte arrays; a missing
        // extra.itemUniqueKey puts null there.
        this.dialog.downloadTask.execute(new byte[][]{this.args.getByteArray("extra.itemUniqueKey")});
	}
}
