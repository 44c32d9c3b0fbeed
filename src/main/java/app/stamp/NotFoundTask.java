/*
 * Runs after a connection error. It removes the owner's waiting callbacks and calls onComplete on
 * each, without marking the owner fetched or touching the index, so the next fetch sends a new
 * request.
 */
package app.stamp;

import app.access.ElementKey;

import java.util.ArrayList;

final class NotFoundTask implements Runnable {
	final ResponseHandler handler;

	private final ElementKey owner;

	NotFoundTask(ResponseHandler handler, ElementKey owner) {
		this.handler = handler;
		this.owner = owner;
	}

	@Override
	public final void run() {
		ArrayList<StampCallback> notify;
		synchronized (handler.store.pending) {
			notify = handler.store.pending.remove(owner);
		}
		if (notify != null) {
			for (StampCallback n : notify) {
				n.onComplete();
			}
		}
	}
}
