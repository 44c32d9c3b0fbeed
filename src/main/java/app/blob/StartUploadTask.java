/*
 * Runnable that calls the listener's onUploadComplete for a blob; UploadCache queues it when a
 * recheck is unforced or finds the blob not yet ready.
 */
package app.blob;

import blobs.Piece;

final class StartUploadTask implements Runnable {
	private final UploadListener listener;
	private final Piece blobId;
	private final UploadProgress upload;

	StartUploadTask(final UploadCache cache, final UploadListener listener, final Piece blobId, final UploadProgress upload) {
		super();
		this.listener = listener;
		this.blobId = blobId;
		this.upload = upload;
	}

	@Override
	public final void run() {
		this.listener.onUploadComplete(this.blobId);
	}
}
