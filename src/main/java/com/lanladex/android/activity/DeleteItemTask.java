/*
 * Background task started by DeleteTaskStarter that removes one item from its parent. It resolves
 * the key in token 0 through the service's storage backend and waits for the item to be ready. If
 * the item reports itself deletable, it is removed from its parent and the parent is refreshed. A
 * non-deletable item yields false, which shows the failure toast.
 */
package com.lanladex.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.lanladex.android.R;
import async.BackgroundTask;
import app.error.FlaggedException;
import app.events.NoOpListener;
import app.io.RemoteNode;
import torrent.Torrent;

final class DeleteItemTask extends BackgroundTask
{
	/**
	 * Kept as a field so onError can choose its message by the item's type. It is still null if
	 * the lookup threw, which makes onError use the file message.
	 */
	private Torrent item;
	final DeleteTaskStarter parent;
	
	DeleteItemTask(DeleteTaskStarter parent, Context context, Bundle extras)
	{
		super(context, extras, null);
		this.parent = parent;
	}
	
	@Override
	protected final Object runInBackground(Object[] tokens) throws FlaggedException, InterruptedException
	{
		byte[][] inputTokens = (byte[][]) tokens;
		item = parent.activity.getLanladexService().getStorageBackend().lookupBytes(inputTokens[0]);
		item.awaitReady(10000);
		boolean result = false;
		if (item.isDeletable())
		{
			// Removal goes through the parent with a NoOpListener, so no progress is reported
			// here.
			item.getParent().remove(new NoOpListener(), new Torrent[]{item}); 
			item.getParent().refresh();
			result = true;
		}
		return result;
	}
	
	@Override
	protected final void onSuccess(Context context, Object result)
	{
		if (!(Boolean) result)
			onError(context, null);
	}
	
	@Override
	protected final void onError(Context context, Exception e)
	{
		Log.w("lanladex.FragmentedListActivity", "delete failed", e);
		// A RemoteNode gets the move-to-trash text, and anything else, including a null item, gets
		// the delete-file text. The item name from the extras fills the format.
		Toast.makeText(context, String.format(context.getString(item instanceof RemoteNode ? R.string.move_to_trash_failed
																						   : R.string.delete_file_failed),
											  parent.extras.getString("extra.itemName")),
				  	   Toast.LENGTH_LONG)
			 .show();
	}
}
