/*
 * Background job started by SearchIndex that waits for the initial delay, then opens each of the
 * owner's indexes through the cache. Failed opens are skipped, so openedIndexes is filled from the
 * front with no gaps. It then publishes a growing prefix copy into the owner's searchers under the
 * owner's lock, refreshing one index per step. It stops as soon as the owner is closed.
 */
package search;

import app.index.StampedIndex;

final class IndexLoader implements Runnable {
	final SearchIndex owner;
	private final int initialDelayMsec;

	IndexLoader(SearchIndex owner, int initialDelayMsec) {
		this.owner = owner;
		this.initialDelayMsec = initialDelayMsec;
	}

	@Override
	public final void run() {
		try {
			Thread.sleep(this.initialDelayMsec);

			int opened = 0;

			int i = 0;
			while (i < this.owner.indexes.length) {
				try {
					StampedIndex index = this.owner.cache.getIndex(
							this.owner.indexes[i], this.owner.scope);
					this.owner.openedIndexes[(opened++)] = index;
				} catch (IllegalStateException e) {
				} catch (Exception e) {
					SearchIndex.log.warn(
							"Could not get index for "
									+ this.owner.indexes[i].formatKey() + ": ",
							e);
				}
				i++;
			}

			i = 0;
			while (i < opened) {
				// A new array each step means a reader holding the previous searchers array never
				// sees it change.
				StampedIndex[] copy = new StampedIndex[i + 1];
				System.arraycopy(this.owner.openedIndexes, 0, copy, 0, i + 1);

				synchronized (this.owner) {
					if (this.owner.closed) {
						return;
					}
					this.owner.searchers = copy;
				}
				this.owner.openedIndexes[i].refresh();
				i++;
			}
		} catch (InterruptedException e) {
		}
	}
}
