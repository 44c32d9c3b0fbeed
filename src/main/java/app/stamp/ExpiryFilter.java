/*
 * Keeps only entries whose stored expiry time is not earlier than the given current time, so
 * expired fetch records are pruned.
 */
package app.stamp;

import visitors.TimePredicate;

final class ExpiryFilter implements TimePredicate {
	final ExpiryCache cache;

	private final long currentTime;

	ExpiryFilter(ExpiryCache cache, long currentTime) {
		this.cache = cache;
		this.currentTime = currentTime;
	}

	@Override
	public final boolean accept(long pointer, long timestamp) {
		return timestamp >= currentTime;
	}
}
