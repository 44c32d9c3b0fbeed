/*
 * Dialog fragment that warns that a file of the given name already exists and lets the user
 * replace it or type another name. The argument constructor fills the fields; onSaveInstanceState
 * writes all of them except the activity and delegate, and onCreateDialog reads them back when
 * re-created, then builds the alert. Both listeners read this fragment's fields when clicked, and
 * onCreateDialog reads fileName, so the fields must be set before the dialog is built.
 */
package com.lanladex.android.dialog;

import android.os.Bundle;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lanladex.android.R;
import com.lanladex.android.activity.ActivityDelegate;
import com.lanladex.android.activity.BaseFragmentActivity;

import keystore.ItemKeyParser;
import torrent.ItemKey;

/**
 * Lint's ValidFragment check is suppressed because the constructor that callers use takes
 * arguments. The framework makes the dialog anew through the empty one, after a rotation or a
 * restored process, and onCreateDialog takes the state back from what onSaveInstanceState kept.
 */
@SuppressLint({ "ValidFragment" })
public  final class FileExistsDialog  extends DialogFragment{
	// Fields stay null, zero or false here until onCreateDialog reads the saved bundle.
	public FileExistsDialog() {
	}
	
	// The activity and delegate live only in memory; onSaveInstanceState does not write them.
	public FileExistsDialog(String fileName, String targetDir,
			ItemKey item, long size, boolean checkExists, boolean overwrite,
			ActivityDelegate callback, BaseFragmentActivity activity) {
		this.fileName = fileName;
		this.targetDir = targetDir;
		this.item = item;
		this.size = size;
		this.checkExists = checkExists;
		this.overwrite = overwrite;
		this.callback = callback;
		this.activity = activity;
	}
	
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("fileName", this.fileName);
		outState.putString("targetDir", this.targetDir);
		// The item key is saved as bytes from toBytes and rebuilt by ItemKeyParser.parse on
		// restore, so item must be non-null when state is saved.
		outState.putByteArray("item", this.item.toBytes());
		outState.putLong("size", this.size);
		outState.putBoolean("checkExists", this.checkExists);
		outState.putBoolean("overwrite", this.overwrite);
	}
	
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
			// Made anew by the framework: the state comes back from the bundle, and the activity
			// and its delegate are the new ones.
			if (savedInstanceState != null) {
				this.fileName = savedInstanceState.getString("fileName");
				this.targetDir = savedInstanceState.getString("targetDir");
				this.item = ItemKeyParser.parse(savedInstanceState.getByteArray("item"));
				this.size = savedInstanceState.getLong("size");
				this.checkExists = savedInstanceState.getBoolean("checkExists");
				this.overwrite = savedInstanceState.getBoolean("overwrite");
				this.activity = (BaseFragmentActivity) getActivity();
				this.callback = this.activity.getDelegate();
			}
    	 	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.file_already_exists_dialog, null);
			final EditText newfileName = dialogLayout.findViewById(R.id.newfilename);
			builder.setTitle(R.string.share_already_exists_title);
	        ((TextView)dialogLayout.findViewById(R.id.text)).setText(String.format(getActivity().getString(R.string.share_already_exists_message), this.fileName));
	        newfileName.setText(this.fileName);
	        final CheckBox replaceFile = dialogLayout.findViewById(R.id.replace_file);
	        // The dialog opens with replace checked and the name field disabled, which is the
	        // state FileExistsCheckedListener sets for a checked box; setChecked runs before the
	        // listener is attached, so it does not fire here.
	        newfileName.setEnabled(false);
	        replaceFile.setChecked(true);
	        replaceFile.setText(R.string.file_download_file_replace);
	        replaceFile.setOnCheckedChangeListener(new FileExistsCheckedListener(this, newfileName));
	        // Only a positive button is set, so closing the dialog any other way calls no delegate
	        // method here.
	        builder.setPositiveButton(android.R.string.ok, new FileExistsConfirmListener(this, replaceFile, newfileName));
	        builder.setView(dialogLayout);
	        return builder.create();
	}
	
	// Package-private so the two listeners can read them directly.
	BaseFragmentActivity activity;
	String fileName;
	String targetDir;
	ItemKey item;
	long size;
	boolean checkExists;
	boolean overwrite;
	ActivityDelegate callback;
}
