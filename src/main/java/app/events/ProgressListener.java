package app.events;

/**
 * Told how far a batch of items has got.
 */
public interface ProgressListener extends TaskListener {

	/** The given number of items are done. */
	default void itemsProcessed(int count) {
		onProgress(count);
	}
}
