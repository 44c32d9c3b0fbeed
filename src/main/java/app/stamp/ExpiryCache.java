package app.stamp;

import app.access.ElementKey;
import app.access.KeyPair;
import errors.ElementDeletedException;
import maps.OffsetTree;
import sets.IdSet;
import sys.Time;

/**
 * Keeps an expiry deadline per link (record time plus expiryMillis) and a set of rejected element
 * keys.
 */
public final class ExpiryCache {

	private final int expiryMillis;

	private final IdSet ids;
	private final OffsetTree timestamps;

	public ExpiryCache(int expiryMillis) {
		this.expiryMillis = expiryMillis;
		this.ids = new IdSet((byte) 0);
		this.timestamps = new OffsetTree((byte) 0);
	}

	public final synchronized void record(KeyPair link) {
		// Past 10000 entries, the table is pruned with the filter and cleared completely if it is
		// still too large.
		if (timestamps.size() > 10000) {
			final long currentTime = Time.millis();
			timestamps.retainIf(new ExpiryFilter(this, currentTime));
		}
		if (timestamps.size() > 10000) timestamps.clear();

		// We record a fetch, but store its expiry time, so that only fetches with an age less than expiry-millis will ever match the condition.
		timestamps.put(link.getNumber(), Time.millis() + expiryMillis);
	}

	public final synchronized void forget(ElementKey e) {
		long n = e.toSortKey();
		timestamps.remove(n);
	}

	public final synchronized boolean isFresh(KeyPair link) {
		long then = timestamps.get(link.getNumber());
		final boolean isFresh = then > Time.millis();
		// If a link isn't fresh, we no longer hold on to it.
		if (!isFresh && then != 0) timestamps.remove(link.getNumber());
		return isFresh;
	}

	public final synchronized boolean isExpired(ElementKey element, long timeout) {
		long n = element.toSortKey();
		long then = timestamps.get(n);
		// then is a deadline, so this tests now minus record time against timeout. With
		// expiryMillis 180000 and timeout 1000, an entry recorded 1500 ms ago is expired.
		boolean expired = then != 0 && Time.millis() - then > (timeout - expiryMillis);
		if (expired) timestamps.remove(n);
		return expired;
	}

	public final synchronized void markRejected(ElementKey element) {
		// Past 10000 rejections the set is cleared wholesale, so earlier rejections are forgotten.
		if (ids.size() > 10000) ids.clear();
		ids.add(element.toSortKey());
	}

	public final synchronized void checkNotRejected(KeyPair link) throws ElementDeletedException {
		if (ids.contains(link.getNumber())) throw new ElementDeletedException(link);
	}
}
