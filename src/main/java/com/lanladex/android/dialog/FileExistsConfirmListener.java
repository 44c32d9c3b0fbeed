/*
 * OK handler of the file-exists dialog: it reads the replace box and the typed name, then either
 * asks again or hands the download to the activity's delegate.
 */
package com.lanladex.android.dialog;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lanladex.android.AppPreferences;

import java.io.File;

final class FileExistsConfirmListener implements DialogInterface.OnClickListener {
	FileExistsConfirmListener(FileExistsDialog fileExistsDialog, CheckBox newCheckbox, EditText nameEdit) {
		this.fragment = fileExistsDialog;
		this.replaceBox = newCheckbox;
		this.nameEdit = nameEdit;
	}
	
	final FileExistsDialog fragment;
	final CheckBox replaceBox;
	final EditText nameEdit;

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		boolean checked = this.replaceBox.isChecked();
		String nameEdit = this.nameEdit.getText().toString();
        // With replace off and checking on, a name already taken in the download folder from
        // preferences, not targetDir, opens a new FileExistsDialog with that name and the same
        // other arguments.
        if (!checked && fragment.checkExists && (new File(AppPreferences.getDownloadFolder(fragment.activity), nameEdit)).exists()) {
        		(new FileExistsDialog(nameEdit, this.fragment.targetDir, this.fragment.item, this.fragment.size, 
        				this.fragment.checkExists, this.fragment.overwrite, this.fragment.callback, this.fragment.activity)).show(this.fragment.activity.getSupportFragmentManager(), "fileExistsDialog");
        } else {
            // Otherwise the delegate gets the item, chosen name, target folder, size, both flags
            // and the replace choice.
            this.fragment.callback.downloadFileTo(this.fragment.item, nameEdit, this.fragment.targetDir, this.fragment.size, this.fragment.checkExists, this.fragment.overwrite, this.replaceBox.isChecked());
        }
	}
}
