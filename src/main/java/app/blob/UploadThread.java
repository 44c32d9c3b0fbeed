/*
 * Worker thread that records the request it is processing and that request's store request, under
 * its own monitor, so another thread can abort it.
 */
package app.blob;

import app.fault.AbortException;
import blobs.Piece;
import pieces.transfer.PieceStoreRequest;

public final class UploadThread extends Thread {
	private PieceRequest currentPiece;
	private PieceStoreRequest entry;

	public UploadThread(final ThreadGroup group, final Runnable runnable, final String name) {
		super(group, runnable, name);
	}

	public final synchronized void setTask(final PieceRequest currentPiece, final PieceStoreRequest entry) {
		this.currentPiece = currentPiece;
		this.entry = entry;
	}

	public final synchronized void clearTask() {
		currentPiece = null;
		entry = null;
	}

	/**
	 * Signals AbortException only when the running request's source matches the blob.
	 */
	public final synchronized void abortBlob(final Piece blobId) {
		if (currentPiece != null && currentPiece.isSourceFor(blobId)) {
			entry.onError(new AbortException());
		}
	}

	public final boolean isBusy() {
		return currentPiece != null;
	}
}
