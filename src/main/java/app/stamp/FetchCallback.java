/*
 * Turns a time-sync reply into the error-report reply that the wrapped handler expects. The server
 * time becomes the owner's max stamp, sent with no element stamps. Both kinds of error are passed
 * straight through.
 */
package app.stamp;

import app.access.ElementKey;
import protocol.messages.ErrorReportHandler;
import protocol.messages.TimeSyncHandler;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

final class FetchCallback implements TimeSyncHandler {
	final StampIndex index;

	private final ErrorReportHandler responder;
	private final ElementKey owner;

	FetchCallback(StampIndex index, ErrorReportHandler responder, ElementKey owner) {
		this.index = index;
		this.responder = responder;
		this.owner = owner;
	}

	@Override
	public final void handle(int serverTime) {
		// An empty array rather than null, so a merge of this reply changes no element stamps and
		// only raises the max stamp.
		responder.handle(owner, serverTime, new ElementStamp[0]);
	}

	@Override
	public final void onConnectionError(ChainedIOException e) {
		responder.onConnectionError(e);
	}

	@Override
	public final void onProtocolError(RemoteException e) {
		responder.onProtocolError(e);
	}
}
