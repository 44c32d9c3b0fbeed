/*
 * Opens the remote folder picker for the upload destination. When a folder is known, its info hash
 * bytes are passed as the item key.
 */
package com.lanladex.android.activity.autouploadwizard;

import android.content.Intent;
import android.view.View;

import com.lanladex.android.dialog.IFolderSelectionDialog;

import torrent.TorrentSession;

/**
 * onClick listener for the destination folder EditText
 * on the second page of the autoupload wizard
 *
 */
final class DestinationFolderClickListener implements View.OnClickListener {
	
	final FolderSelectionPageFragment pageFragment;
	final TorrentSession folder;
	
	DestinationFolderClickListener(FolderSelectionPageFragment pageFragment, TorrentSession folder) {
		this.pageFragment = pageFragment;
		this.folder = folder;
	}

	@Override
	public final void onClick(View v) {
		Intent folderSelectionDialog = new Intent(this.pageFragment.getActivity(), IFolderSelectionDialog.class);
		if (this.folder != null) {
			folderSelectionDialog.putExtra("extra.itemKey", this.folder.getInfoHash().toBytes());
		}
		
		// FolderSelectionPageFragment.onActivityResult treats request code 2 as a destination
		// choice, and the fragment receives the result because it starts the activity.
		this.pageFragment.startActivityForResult(folderSelectionDialog, 2);
	}
}
