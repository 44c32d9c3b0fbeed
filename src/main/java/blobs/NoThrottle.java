package blobs;

import app.blob.UploadCallback;
import app.events.TaskObserver;

/**
 * A simple UploadCallback that does not throttle the upload.
 */
public final class NoThrottle
implements UploadCallback {

	/**
	 * Returns immediately, so uploads are never delayed.
	 */
	@Override
    public final void accept(TaskObserver observer)
    {
        // Do nothing.
    }
	
}
