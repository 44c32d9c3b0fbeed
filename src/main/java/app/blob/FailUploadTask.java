/*
 * Runnable that reports a failed blob upload to the listener when run; the listener receives only
 * the blob id, not the progress object or the error.
 */
package app.blob;

import blobs.Piece;
import net.ixvatra.UploadException;

final class FailUploadTask implements Runnable {
	private final UploadListener listener;
	private final Piece blobId;
	private final UploadProgress upload;
	private final UploadException error;

	FailUploadTask(final UploadCache cache, final UploadListener listener, final Piece blobId, final UploadProgress upload, final UploadException error) {
		super();
		this.listener = listener;
		this.blobId = blobId;
		this.upload = upload;
		this.error = error;
	}

	@Override
	public final void run() {
		this.listener.onUploadFailed(this.blobId);
	}
}
