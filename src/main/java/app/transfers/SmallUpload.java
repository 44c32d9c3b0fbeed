/*
 * Sends one file's content as a quick job. The constructor rejects a missing or unreadable file.
 * accept registers a request whose payload comes from UploadDataSupplier, and onClose marks the
 * file as no longer needed, tells the cache's listeners about the items and completes the job.
 */
package app.transfers;

import app.fault.AbortException;
import lombok.SneakyThrows;
import app.access.KeyPair;

import app.content.ContentAccessException;

import app.content.SoftCachedContent;

import app.domain.DomainApplication;

import app.events2.CloseListener;

import app.events2.ExtendedListener;

import store.content.SingleChunkContent;

import upload.error.FileNotHereUploadException;

public final class SmallUpload extends QuickJob implements CloseListener {

	public SmallUpload (
			SingleChunkContent context, SoftCachedContent transfer, KeyPair[] items, long startTime) { 
		
		super (context, transfer, items, startTime);
		// The base constructor has already run; the exception is rethrown unchanged through
		// sneakyThrow, so callers get its original type although the constructor declares none.
		try {
			if (transfer == null || !transfer.isReadable ())
				throw new FileNotHereUploadException (transfer == null ? null : transfer.getExternalPath ());
		} catch (Throwable t) {
			throw sneakyThrow (t);
		}
	}

	@Override public final void accept (ExtendedListener connection) {
		
		super.accept (connection);
		connection.onRequest (this, getContext ().getKey (), new UploadDataSupplier (this));
	}
	
	@Override @SneakyThrows(AbortException.class) public final void onClose () {
		
		// A failure to clear the flag is ignored, so listeners are still notified and the job
		// still completes.
		try { transfer.setNeeded (false); } catch (ContentAccessException e) { }
		DomainApplication.getCache ().notifyListeners (getItems (), getContext ());
		super.complete ();
	}
	
	@Override public final boolean isDone2 () { return false; }
	
	@Override public final String toString () { return "Small upload: " + super.toString (); }

	/** Rethrows a checked exception without declaring it. */
	@SuppressWarnings ("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T {
		// The cast is unchecked and erased, so any Throwable passes through; the method never
		// returns normally.
		throw (T) thrown;
	}
}
