/*
 * On click, reads an item's key, name and size from the extras, starts a download of that item
 * through the activity, and then removes the failed-file-access dialog.
 */
package com.lanladex.android.activity;

import android.content.DialogInterface;
import android.os.Bundle;

import keystore.ItemKeyParser;
import torrent.ItemKey;

final class RestoreItemListener implements DialogInterface.OnClickListener 
{
	final FragmentedListActivity activity;
	final Bundle extras;
	RestoreItemListener(FragmentedListActivity activity, Bundle extras) 
	{
		this.activity = activity;
		this.extras = extras;
	}
	
	@Override
	public final void onClick(DialogInterface dlg, int i)
	{ 
		// The stored byte key is parsed back into an ItemKey for the download.
		ItemKey key = ItemKeyParser.parse(extras.getByteArray("extra.itemUniqueKey")); 
		String name = extras.getString("extra.itemName");
		// A missing size defaults to 0.
		long size = extras.getLong("extra.itemSize", 0);
		activity.downloadFile(key, name, size, true, false);		
		activity.removeDialog(FragmentedListActivity.FAILED_FILE_ACCESS);
	} 
}
