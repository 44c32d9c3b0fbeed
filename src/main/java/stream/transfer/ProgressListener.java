/*
 * Callback that receives a ProgressTracker when the notifier dispatches an event to it.
 */
package stream.transfer;

public interface ProgressListener {
	void onProgress(ProgressTracker progressTracker);
}
