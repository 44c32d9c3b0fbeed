/*
 * Background task started by ClearTrashListener. It looks up the item by key through the service's
 * storage backend and waits for it to be ready. When the item is a RemoteNode wrapping a
 * RecycleBin, it calls moveToBin on that bin. A false result or an error is logged and shown as a
 * long toast.
 */
package com.lanladex.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.lanladex.android.R;
import async.BackgroundTask;
import app.error.FlaggedException;
import app.io.RemoteNode;
import app.item.RecycleBin;
import torrent.Torrent;

final class ClearTrashTask extends BackgroundTask
{
	final ClearTrashListener parent;
	
	ClearTrashTask(ClearTrashListener parent, Context ctx, Bundle extras)
	{
		super(ctx, extras, null);
		this.parent = parent;
	}
	
	@Override
	protected final Object runInBackground(Object[] tokens) throws FlaggedException, InterruptedException
	{
		// tokens must be the byte[][] built by ClearTrashListener; only index 0 is read.
		Torrent item = parent.activity.getLanladexService().getStorageBackend().lookupBytes(((byte[][]) tokens)[0]);
		// Waits, with a limit of 10000, before the item's type is checked.
		item.awaitReady(10000);
		// Any other kind of item is left untouched, and the task still returns true.
		if (item instanceof RemoteNode && ((RemoteNode) item).getNative() instanceof RecycleBin)
		{
			((RecycleBin) ((RemoteNode) item).getNative()).moveToBin();
		}
		return true;
	}
	
	@Override
	protected final void onSuccess(Context context, Object result)
	{
		// A false result is routed through onError with a null exception, so both failure paths
		// show the same toast.
		if (!(Boolean) result)
			onError(context, null);
	}
	
	@Override
	protected final void onError(Context ctx, Exception e)
	{
		Log.e("lanladex.FragmentedListActivity", "ListActivity", e);
		Toast.makeText(ctx, ctx.getString(R.string.clear_trash_failed), Toast.LENGTH_LONG)
			 .show();
	}
}
