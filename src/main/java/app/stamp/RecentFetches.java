/*
 * Records, per owner sort key, the time of its last completed fetch. isRecent checks whether that
 * time lies within a given age, and wasFetched checks whether any fetch was recorded.
 */
package app.stamp;

import app.access.ElementKey;
import maps.OffsetTree;
import sys.Time;

public final class RecentFetches {

	private final OffsetTree times;

	public RecentFetches() {
		times = new OffsetTree();
	}

	final synchronized boolean isRecent(ElementKey id, long expiryMillis) {
		long then = times.get(id.toSortKey());
		// A stored time of zero counts as no record.
		return then != 0 && Time.millis() - then < expiryMillis;
	}

	@Override
	public final String toString() {
		return times.toString();
	}

	public final synchronized void markFetched(ElementKey id) {
		times.put(id.toSortKey(), Time.millis());
	}

	public final synchronized boolean wasFetched(ElementKey id) {
		return times.containsKey(id.toSortKey());
	}
}
