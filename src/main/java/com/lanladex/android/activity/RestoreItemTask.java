/*
 * Background task that restores an item from the trash. It resolves the item from the key in token
 * 0 and waits up to 5 * 1000 for it. When the item's parent session needs restoring, restoreItem
 * first restores the chain of enclosing sessions. The item itself is restored last. The task then
 * refreshes the current list and closes the restore progress dialog; onError also closes that
 * dialog after its toast.
 */
package com.lanladex.android.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.lanladex.android.AccessChecker;
import com.lanladex.android.R;
import async.BackgroundTask;
import app.error.FlaggedException;
import torrent.Torrent;
import torrent.TorrentSession;

final class RestoreItemTask extends BackgroundTask 
{
	final FragmentedListActivity activity;
	
	RestoreItemTask(FragmentedListActivity activity, Context ctx, Bundle args)
	{
		super(ctx,args, null);
		this.activity = activity;
		
	}
	@Override
	protected final Object runInBackground(Object[] tokens) throws FlaggedException, InterruptedException
	{
		byte[][] inputTokens = (byte[][])tokens;
		Torrent item = activity.getLanladexService().getStorageBackend().lookupBytes(inputTokens[0]);
		item.awaitReady(5 * 1000);
		TorrentSession session = item.getParent();	
		if (AccessChecker.needsRestore(session))
		{
			restoreItem(session);
		}
		// The item's own restore passes true, while each ancestor restored in restoreItem passes
		// false.
		AccessChecker.restore(item.getParent(), true, item);
		return true;
	}
	
	@Override
	protected final void onSuccess(Context context, Object completionResult)
	{
		if (!(Boolean) completionResult)
		{
			onError(context, null);
		}
		// the Trash list reads its folder again, so the restored item leaves it
		activity.listFragment.getCurrentParent().refreshAfterChange();
		((Activity)context).removeDialog(FragmentedListActivity.RESTORE_ITEMS_PROGRESS);
	}
	
	// Restores the enclosing sessions first, walking upwards as long as they need it
	private void restoreItem(Torrent item) throws FlaggedException, InterruptedException
	{
		// Each call climbs one parent and stops at the first session that needs no restore. The
		// deepest call restores first, so the chain is rebuilt from the top down.
		TorrentSession session = item.getParent();
		// Example: the item is in C, C is in B, and B is in A, with only B and C needing restore.
		// The calls run restore(A,false,B), then restore(B,false,C), then restore(C,true,item).
		if (AccessChecker.needsRestore(session))
		{
			restoreItem(session);
		}
		AccessChecker.restore(session,false, item);
	}

	@Override
	protected final void onError(Context context, Exception e)
	{
		Toast.makeText(context, context.getString(R.string.restore_failed),Toast.LENGTH_LONG)
		     .show();
		((Activity) context).removeDialog(FragmentedListActivity.RESTORE_ITEMS_PROGRESS);
	}
}
