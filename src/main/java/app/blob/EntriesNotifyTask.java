/*
 * Replays a batch of blob uploads to one listener, reporting each as started in list order.
 */
package app.blob;

import blobs.Piece;
import java.util.ArrayList;
import java.util.Map;

final class EntriesNotifyTask implements Runnable {
	private final ArrayList entries;
	private final UploadListener listener;

	EntriesNotifyTask(final UploadCache cache, final ArrayList entries, final UploadListener listener) {
		super();
		this.entries = entries;
		this.listener = listener;
	}

	@Override
	public final void run() {
		for (final Object element : this.entries) {
			// The list is raw, so each element is cast to a map entry from blob id to progress
			// object; any other element fails with ClassCastException.
			final Map.Entry entry = (Map.Entry) element;
			final Piece blobId = (Piece) entry.getKey();
			final UploadProgress upload = (UploadProgress) entry.getValue();
			this.listener.onUploadStarted(blobId, upload);
		}
	}
}
