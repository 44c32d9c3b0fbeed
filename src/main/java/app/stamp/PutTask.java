/*
 * Applies a successful stamp reply on the executor. It merges the reported element stamps and max
 * stamp into the index and tells the sync listener about each reported element. It then marks the
 * owner fetched and answers every waiting callback with the reply's max stamp.
 */
package app.stamp;

import app.access.ElementKey;
import app.access.KeyPair;

import java.util.ArrayList;

final class PutTask implements Runnable {
	final ResponseHandler handler;

	private final ElementKey owner;
	private final int maxStamp;
	private final ElementStamp[] reportedStamps;

	PutTask(ResponseHandler handler, ElementKey owner, int maxStamp, ElementStamp[] reportedStamps) {
		this.handler = handler;
		this.owner = owner;
		this.maxStamp = maxStamp;
		this.reportedStamps = reportedStamps;
	}

	@Override
	public final void run() {
		StampStore store = handler.store;
		store.index.merge(owner, reportedStamps, maxStamp);
		// Reported stamps may be null, and merge accepts null as well.
		if (reportedStamps != null) {
			if (store.syncListener != null) {
				for (ElementStamp p : reportedStamps) {
					store.syncListener.onStampStored(new KeyPair(owner, p.element));
				}
			}
		}
		ArrayList<StampCallback> notify;
		synchronized (store.pending) {
			store.recent.markFetched(owner);
			notify = store.pending.remove(owner);
		}
		if (notify != null) {
			for (StampCallback n : notify) {
				n.onStamp(maxStamp);
			}
		}
	}
}
