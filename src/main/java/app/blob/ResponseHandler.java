package app.blob;

import app.upload.UploadPage;
import request.ChunkCallback;
import pool.TaskExecutor;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

/**
 * Forwards the callbacks for one page to its upload session.
 */
final class ResponseHandler implements ChunkCallback {

	final UploadSession owner;
	private final UploadPage block;
	
	/** Set to this */
	ChunkCallback ResponseHandler;
	
	/**
	 * The ResponseHandler field starts out as this instance. DispatchTask hands that field, not
	 * the instance, to the scheduler.
	 */
	ResponseHandler(final UploadSession owner, final UploadPage block) {
		this.owner = owner;
		this.block = block;
		this.ResponseHandler = this;
	}
	
	/** Error listener */
	@Override
	public final void onProtocolError(final RemoteException e) {
		throw new RuntimeException(e); 
	}

	/** Error listener. Dispatches the page again as an overdue task. */
	@Override
	public final void onConnectionError(final ChainedIOException e) {
		// The retry runs later through the executor and reuses this handler, so its callbacks
		// still reach the same session.
		TaskExecutor.submitOverdue(new DispatchTask(this, block));
	}

	@Override
	public final void elementUpdated(final UploadPage block) {
		this.owner.elementUpdated(block);
	}
	
}
