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

import torrent.ItemKey;

/**
 * Lint's ValidFragment check is suppressed because the only constructor takes arguments.
 */
@SuppressLint({ "ValidFragment" })
public  final class FileExistsDialog  extends DialogFragment{
	// All the state needed to retry or complete the download is carried here and passed on
	// unchanged to the confirm listener.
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
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
    	 	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			View dialogLayout = getActivity().getLayoutInflater().inflate(R.layout.file_already_exists_dialog, null);
			final EditText newfileName = dialogLayout.findViewById(R.id.newfilename);
			builder.setTitle(R.string.share_already_exists_title);
	        ((TextView)dialogLayout.findViewById(R.id.text)).setText(String.format(getActivity().getString(R.string.share_already_exists_message), this.fileName));
	        newfileName.setText(this.fileName);
	        final CheckBox replaceFile = dialogLayout.findViewById(R.id.replace_file);
	        newfileName.setEnabled(false);
	        replaceFile.setChecked(true);
	        replaceFile.setText(R.string.file_download_file_replace);
	        replaceFile.setOnCheckedChangeListener(new FileExistsCheckedListener(this, newfileName));
	        // OK is the only button; the confirm listener decides whether to replace, rename or
	        // ask again.
	        builder.setPositiveButton(android.R.string.ok, new FileExistsConfirmListener(this, replaceFile, newfileName));
	        builder.setView(dialogLayout);
	        return builder.create();
	}
	
	final BaseFragmentActivity activity;
	final String fileName;
	final String targetDir;
	final ItemKey item;
	final long size;
	final boolean checkExists;
	final boolean overwrite;
	final ActivityDelegate callback;
}
