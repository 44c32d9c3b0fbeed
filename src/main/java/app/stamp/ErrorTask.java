/*
 * Handles a protocol error from one owner's stamp fetch on the executor. When the error is an
 * ErrorCodeMessage, the owner is evicted from the index; any other error is only logged. The task
 * then marks the owner fetched and answers every waiting callback with the owner's current highest
 * stamp.
 */
package app.stamp;

import app.access.ElementKey;
import errors.ErrorCodeMessage;
import rpc.errors.RemoteException;

import java.util.ArrayList;

final class ErrorTask implements Runnable {
	final ResponseHandler handler;

	private final RemoteException e;
	private final ElementKey owner;

	ErrorTask(ResponseHandler handler, RemoteException e, ElementKey owner) {
		this.handler = handler;
		this.e = e;
		this.owner = owner;
	}

	@Override
	public final void run() {
		StampStore store = handler.store;
		if (e instanceof ErrorCodeMessage) {
			store.index.evict(owner);
		} else {
			store.LOG.error("", e);
		}
		int i = store.index.getMaxStamp(owner);
		ArrayList<StampCallback> notify;
		// Marking the owner fetched and taking its list under the pending lock means a later fetch
		// starts a new request rather than joining this finished one.
		synchronized (store.pending) {
			store.recent.markFetched(owner);
			notify = store.pending.remove(owner);
		}
		if (notify != null) {
			for (StampCallback n : notify) {
				n.onStamp(i);
			}
		}
	}
}
