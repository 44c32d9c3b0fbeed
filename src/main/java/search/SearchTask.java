/*
 * First attempt of a search, run 200 ms after SearchIndex.search schedules it. When every
 * published index is ready or failed, it delivers complete results at once. Otherwise it delivers
 * partial results, and when the callback asks, or a transient error occurs before the owner
 * closes, it schedules a RetrySearchTask that starts its backoff from 200 ms. IOException and
 * AssertionError are each tolerated six times in a row, counted on the owner, before being
 * rethrown to the outer handlers that call onError.
 */
package search;

import app.index.StampedIndex;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import pool.TaskExecutor;

import java.io.IOException;

final class SearchTask implements Runnable {
	final SearchIndex owner;
	private final SearchCallback callback;
	private final long initialDelayMsec;
	private final Query query;
	private final String search;

	SearchTask(SearchIndex owner, SearchCallback cb, Query query, String search) {
		this.owner = owner;
		this.callback = cb;

		// Also the base delay handed to the retry, which grows it by 10% per attempt, so the first
		// retry schedules the next one at 220 ms.
		this.initialDelayMsec = 200L;
		this.query = query;
		this.search = search;
	}

	@Override
	public final void run() {
		try {
			boolean isFullyLoaded = false;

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
					// The old value is compared, so the counter must already be 6 for the rethrow
					// to happen.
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
					TaskExecutor.instance.schedule(this.initialDelayMsec,
							2000, new RetrySearchTask(this.owner,
									this.callback, this.initialDelayMsec,
									this.query, this.search));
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
