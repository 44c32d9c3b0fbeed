/*
 * Retries a search that ran before every index had loaded, raising the delay by 10% each time up
 * to 20 seconds. Once every published index is ready or failed, complete results go out through
 * deliverImmediate and the owner's failure counters are reset. Otherwise partial results are
 * delivered, and the callback's return value or a transient error decides whether another attempt
 * is scheduled. The error counters live on the owner, so they carry over from one retry to the
 * next.
 */
package search;

import app.index.StampedIndex;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import pool.TaskExecutor;

import java.io.IOException;

final class RetrySearchTask implements Runnable {
	final SearchIndex owner;
	private final SearchCallback callback;
	private final long initialDelayMsec;
	private final Query query;
	private final String search;

	RetrySearchTask(SearchIndex owner, SearchCallback cb,
			long previousDelayMsec, Query query, String search) {
		this.owner = owner;
		this.callback = cb;

		this.initialDelayMsec = previousDelayMsec;
		this.query = query;
		this.search = search;
	}

	@Override
	public final void run() {
		// Example: 200 ms becomes 220, then 242, and so on; once the product passes 20000 the
		// delay stays at 20000.
		long nextDelay = Math.min(Math.round(this.initialDelayMsec * 1.1D),
				20000L);
		try {
			boolean isFullyLoaded = false;

			// While searchers is still null the loader has published nothing, so the search is not
			// treated as complete.
			if (this.owner.searchers != null) {
				isFullyLoaded = true;
				for (StampedIndex index : this.owner.searchers) {
					if ((index.isReady()) || (index.isFailed())) {
						continue;
					}
					isFullyLoaded = false;
					break;
				}
			}

			if ((isFullyLoaded) && (!this.owner.closed)) {
				this.callback.deliverImmediate(this.search, this.owner
						.collectHits(this.query));
				this.owner.failureCount = 0;
				this.owner.assertionFailureCount = 0;
			} else {
				boolean retry = false;
				try {
					ResultCollector hits = this.owner.collectHits(this.query);

					retry = this.callback.deliverResults(this.search, hits);
				} catch (IOException e) {
					// The post-increment means the check sees the old value, so the seventh
					// consecutive IOException (count 6 > 5) is logged and rethrown to the outer
					// IOException handler, which reports it through onError.
					if (this.owner.failureCount++ > 5) {
						this.owner.failureCount = 0;
						SearchIndex.log.warn("IOException in search",
								e);
						throw e;
					}
					if (!this.owner.closed) {
						retry = true;
					}
				} catch (IllegalStateException e) {
					if (!this.owner.closed) {
						retry = true;
					}
				} catch (AssertionError e) {
					if (this.owner.assertionFailureCount++ > 5) {
						this.owner.assertionFailureCount = 0;
						SearchIndex.log.warn("AssertionError in search", e);
						throw e;
					}
					if (!this.owner.closed) {
						retry = true;
					}
				}
				if (retry) {
					TaskExecutor.instance.schedule(nextDelay,
							2000, new RetrySearchTask(this.owner,
									this.callback, nextDelay, this.query,
									this.search));
				} else {
					this.owner.failureCount = 0;
					this.owner.assertionFailureCount = 0;
				}
			}
		} catch (BooleanQuery.TooManyClauses e) {
			SearchIndex.log.warn("TooManyClauses in query: " + this.query);

			this.callback.onError(this.search, e);
		} catch (RuntimeException e) {
			SearchIndex.log.warn("Runtime exception in search; Query: "
					+ this.query, e);

			this.callback.onError(this.search, e);
		} catch (IOException e) {
			this.callback.onError(this.search, e);
		} catch (VirtualMachineError e) {
			SearchIndex.log.warn("Error in lucene library.", e);
			throw e;
		} catch (Error e) {
			this.callback.onError(this.search, e);

			SearchIndex.log.warn("Error in lucene library.", e);
		}
	}
}
