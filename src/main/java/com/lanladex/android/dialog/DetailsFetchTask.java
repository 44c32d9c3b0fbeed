/*
 * Background job that loads the item for the details dialog: it takes the unique key from its
 * arguments, looks the torrent up in the service's storage backend, waits for it and checks access
 * before returning it.
 */
package com.lanladex.android.dialog;

import com.lanladex.android.AccessChecker;

import app.error.FlaggedException;
import torrent.Torrent;
import app.async.AsyncTask2;

final class DetailsFetchTask implements AsyncTask2 {
	DetailsFetchTask(DetailsDialog detailsDialog) {
		this.dialog = detailsDialog;
	}
	
	final DetailsDialog dialog;

	@Override
	public final Object execute(Object[] aByteArrays)
            throws FlaggedException, InterruptedException
    {
        // The arguments arrive as an array of byte arrays, and only the first, the item key, is
        // read.
        byte[] uniqueKey = ((byte[][]) aByteArrays) [ 0 ];
        Torrent torrent = dialog.getLanladexService().getStorageBackend().lookupBytes(uniqueKey);
        torrent.awaitReady(0);
        AccessChecker.checkAccess(torrent);
        return torrent;
    }
}
