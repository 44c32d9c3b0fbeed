/*
 * Receives the paged list of uploads to restore, re-queues their pieces on the PieceUploader and
 * registers each blob with the UploadCache. pendingCount starts at 1 and counts streams that have
 * not yet delivered a final page. At zero, finishStartup lets the uploader clear its cache once
 * idle. The public uploader field must be set before the first page arrives.
 */
package app.blob;

import app.piece.PieceHash;
import app.upload.UploadItem;
import app.upload.UploadPage;
import request.ChunkListener;
import request.RequestDispatcher;
import net.talletra.AsyncResponseHandler;
import pool.TaskExecutor;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;
import upload.UploadToken;

public final class UploadSession implements ChunkListener, AsyncResponseHandler {
	private UploadCache cache;
	private int pendingCount;
	public UploadToken store;
	public RequestDispatcher scheduler;
	public PieceUploader uploader;

	public UploadSession(final UploadCache cache, final RequestDispatcher scheduler, final UploadToken store) {
		super();
		this.cache = cache;
		this.pendingCount = 1;
		this.store = store;
		this.scheduler = scheduler;
	}

	@Override
	public final void onProtocolError(RemoteException o) {
		throw new RuntimeException(o);
	}

	@Override
	public final void onConnectionError(final ChainedIOException error) {
		TaskExecutor.submitOverdue(new SessionTask(this));
	}

	/**
	 * Pieces are restored before addUpload so their placeholder entries make them known when the
	 * blob is registered. The zero check runs after the page's items are queued.
	 */
	@Override
	public final void elementUpdated(final UploadPage newUploads) {
		if (newUploads != null && newUploads.hasContinuation()) {
			this.scheduler.sendChunkWithHeader(new ResponseHandler(this, newUploads), this.store, newUploads.getMetadata(), newUploads.getContinuation());
		}
		else {
			--this.pendingCount;
		}
		if (newUploads != null) {
			for (final UploadItem item : newUploads.getUploads()) {
				for (final PieceHash piece : item.getOutputs()) {
					this.uploader.restorePiece(piece, item.getKey(), item.getValue());
				}
				cache.addUpload(item.getKey(), item.getScript());
			}
		}
		if (pendingCount == 0) {
			uploader.finishStartup();
		}
	}

	@Override
	public final void setNotifyDisabled(final boolean notifyDisabled) {
		if (notifyDisabled) {
			++pendingCount;
		}
	}
}
