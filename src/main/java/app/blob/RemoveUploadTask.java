/*
 * Runnable that, when run, reports a finished blob upload and its progress object to the listener;
 * UploadCache queues it once the blob passes checkReady.
 */
package app.blob;

import blobs.Piece;

final class RemoveUploadTask implements Runnable {
	private final UploadListener listener;
	private final Piece blobId;
	private final UploadProgress upload;

	RemoveUploadTask(final UploadCache cache, final UploadListener listener, final Piece blobId, final UploadProgress upload) {
		super();
		this.listener = listener;
		this.blobId = blobId;
		this.upload = upload;
	}

	@Override
	public final void run() {
		this.listener.onUploadFinished(this.blobId, this.upload);
	}
}
