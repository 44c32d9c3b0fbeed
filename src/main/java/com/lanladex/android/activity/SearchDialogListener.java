/*
 * When the search dialog is confirmed, shows the typed query in a toast. If the list's current
 * parent is a FolderEntry, it also starts a sync for that folder's node id with the query,
 * reporting through a SearchCallbackImpl.
 */
package com.lanladex.android.activity;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import app.io.FolderEntry;
import app.item.ParentItem;
import torrent.TorrentSession;

final class SearchDialogListener implements DialogInterface.OnClickListener
{
	final FragmentedListActivity activity;
	final EditText searchText;

	SearchDialogListener(FragmentedListActivity activity, EditText searchText)
	{
		this.activity = activity;
		this.searchText = searchText;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		String query = searchText.getText().toString();
		
		Toast.makeText(activity.getActivity(), "search for "+query,
				Toast.LENGTH_LONG).show();
		TorrentSession session = activity.listFragment.getCurrentParent();
		// For any other kind of parent, only the toast appears and no search starts.
		if (session instanceof FolderEntry) {
			ParentItem parentFolder = ((FolderEntry) session).getFolder();

			activity.getLanladexService().startSync(
					parentFolder.getNodeId(), query,
					new SearchCallbackImpl(this));
		}
		
	
	}


}
