/*
 * Receives the server's answer to one owner's stamp fetch and moves the work onto the store's
 * executor. A reply becomes a PutTask, a connection error a NotFoundTask, and a protocol error an
 * ErrorTask.
 */
package app.stamp;

import app.access.ElementKey;
import protocol.messages.ErrorReportHandler;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

final class ResponseHandler implements ErrorReportHandler {
	final StampStore store;

	private final ElementKey owner;

	ResponseHandler(StampStore store, ElementKey owner) {
		this.store = store;
		this.owner = owner;
	}

	@Override
	public final void handle(ElementKey owner, int maxStamp, ElementStamp[] reportedStamps) {
		store.executor.submit(new PutTask(this, owner, maxStamp, reportedStamps));
	}

	@Override
	public final void onConnectionError(ChainedIOException ex) {
		store.executor.submit(new NotFoundTask(this, owner));
	}

	@Override
	public final void onProtocolError(RemoteException e) {
		store.executor.submit(new ErrorTask(this, e, owner));
	}
}
