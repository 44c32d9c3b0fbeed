/*
 * Ties the new-name field to the replace check box of the file-exists dialog: checked disables the
 * field and resets it to the original name; unchecked makes it editable with its current text.
 */
package com.lanladex.android.dialog;

import android.widget.CompoundButton;
import android.widget.EditText;

final class FileExistsCheckedListener implements android.widget.CompoundButton.OnCheckedChangeListener {
	FileExistsCheckedListener(FileExistsDialog fileExistsDialog, EditText filename) {
		this.fragment = fileExistsDialog;
		this.nameEdit = filename;
	}
	
	final FileExistsDialog fragment;
	final EditText nameEdit;

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean newvalue) {
        this.nameEdit.setEnabled(!newvalue);
        if(newvalue) {
        		this.nameEdit.setText(this.fragment.fileName);
        }
	}
}
