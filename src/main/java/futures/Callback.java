package futures;

/**
 * Told the outcome of a future: its value, or the cause of its failure or cancellation.
 */
public interface Callback<V> {

	void onSuccess(V result);

	void onFailure(Throwable t);
}
