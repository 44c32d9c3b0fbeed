/*
 * Runnable that, when run, tells the listener that the given blob's upload has started and passes
 * along its progress object.
 */
package app.blob;

import blobs.Piece;

final class AddUploadTask implements Runnable {
	private final UploadListener listener;
	private final Piece blobId;
	private final UploadProgress upload;

	AddUploadTask(final UploadCache cache, final UploadListener listener, final Piece blobId, final UploadProgress upload) {
		super();
		this.listener = listener;
		this.blobId = blobId;
		this.upload = upload;
	}

	@Override
	public final void run() {
		this.listener.onUploadStarted(this.blobId, this.upload);
	}
}
