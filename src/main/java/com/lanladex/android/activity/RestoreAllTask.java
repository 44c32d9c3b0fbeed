package com.lanladex.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.lanladex.android.AccessChecker;
import com.lanladex.android.R;
import async.BackgroundTask;
import app.error.FlaggedException;
import torrent.Torrent;
import torrent.TorrentSession;

/**
 * Deletes the item whose key is token 0 from the trash for good (the Trash's Delete).
 */
final class RestoreAllTask extends BackgroundTask
{
	final RestoreAllListener parent;
	
	RestoreAllTask(RestoreAllListener parent, Context ctx, Bundle args)
	{
		super(ctx, args, null);
		this.parent = parent;
	}
	
	@Override
	protected final Object runInBackground(Object[] tokens) throws FlaggedException, InterruptedException
	{
		byte[][] inputTokens = (byte[][]) tokens;
		Torrent item = parent.activity.getLanladexService().getStorageBackend().lookupBytes(inputTokens[0]);
		// Remote calls for this item time out after five seconds.
		item.awaitReady(5 * 1000);
		TorrentSession session = item.getParent();
		
		AccessChecker.restore(session, item);
		// The result is always true, so failure can only surface as a thrown exception.
		return true;
	}
	
	@Override
	protected final void onSuccess(Context context, Object result)
	{
		if (!(Boolean) result)
		{
			onError(context, null);
		}
		// the Trash list reads its folder again, so the deleted item leaves it
		parent.activity.listFragment.getCurrentParent().refreshAfterChange();
	}
	
	@Override
	protected final void onError(Context ctx, Exception e)
	{
		// Unlike RestoreItemTask, no dialog is closed here.
		Toast.makeText(ctx,
					   ctx.getString(R.string.restore_failed),
					   Toast.LENGTH_LONG)
			 .show();
	}
}
