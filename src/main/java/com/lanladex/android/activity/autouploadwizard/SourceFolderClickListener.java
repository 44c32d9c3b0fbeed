/*
 * Opens the local folder picker for the photo upload source, marks the request as the
 * upload-source selection, and passes the current path when one is set.
 */
package com.lanladex.android.activity.autouploadwizard;

import android.content.Intent;
import android.view.View;

import com.lanladex.android.dialog.FolderSelectionDialog;

import java.io.File;

/**
 * OnClick listener for the "source folder" EditText field on the second Page
 * of the autoupload wizard
 *
 */
final class SourceFolderClickListener implements View.OnClickListener {
	
	final FolderSelectionPageFragment pageFragment;
	final File currentPath;
	
	SourceFolderClickListener(FolderSelectionPageFragment pageFragment, File currentPath) {
		this.pageFragment = pageFragment;
		this.currentPath = currentPath;
	}

	@Override
	public final void onClick(View v) {

		Intent folderSelectionDialog = new Intent(this.pageFragment.getActivity(), FolderSelectionDialog.class);
		folderSelectionDialog.putExtra("settings.photouploadsource", true);
		if (this.currentPath != null)
			folderSelectionDialog.putExtra("extra.currentPath", this.currentPath.getAbsolutePath());
		
		// For request code 1, FolderSelectionPageFragment.onActivityResult reloads the source
		// folder from the preferences rather than reading the returned intent.
		this.pageFragment.startActivityForResult(folderSelectionDialog, 1);
	}
}
