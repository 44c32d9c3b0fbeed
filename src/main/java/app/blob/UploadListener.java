/*
 * Callback contract for blob upload events, invoked from UploadCache's tasks on its notifier
 * executor.
 */
package app.blob;

import blobs.Piece;

public interface UploadListener {
	void onUploadComplete(final Piece blobId);

	void onUploadStarted(final Piece blobId, final UploadProgress upload);

	void onUploadFailed(final Piece blobId);

	void onUploadFinished(final Piece blobId, final UploadProgress upload);
}
