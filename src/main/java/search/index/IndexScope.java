package search.index;

/**
 * Search scope.
 * 
 */
public enum IndexScope {
	/**
	 * GLOBAL stores the id and type fields. LOCAL leaves them unstored, so they can be searched
	 * but not read back from hits.
	 */
	GLOBAL(60 * 1000, true, -1),
	LOCAL(0, false, 1000);

	private int timeoutMillis;
	private Boolean stored;
	private int maxResults;

	IndexScope(final int timeout, final Boolean store, final int max) {
		this.timeoutMillis = timeout;
		this.stored = store;
		this.maxResults = max;
	}

	/**
	 * @return true if the id and type fields are stored in the index, false otherwise
	 */
	public final Boolean getStored() {
		return this.stored;
	}

	/**
	 * @return max search results from an index
	 */
	public final int getMaxResults() {
		return this.maxResults;
	}
}
