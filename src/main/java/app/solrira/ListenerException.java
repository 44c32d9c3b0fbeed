package app.solrira;

/**
 * Thrown by an entry visitor to stop the walk over a store.
 */
public final class ListenerException extends SolriraException {

	public ListenerException() {
		super((String) null);
	}
}
