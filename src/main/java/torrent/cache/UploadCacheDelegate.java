/*
 * Piece handler for full-file upload sessions. The blocks of each finished piece go into the
 * download storage, and the piece is then handed to the upload cache's upload writer. Both targets
 * are read from the owner when the delegate is built.
 */
package torrent.cache;

import app.block.Block;
import app.blob.PieceUploader;
import app.cache2.ResizableCache;
import app.events.TaskObserver;
import app.piece.PieceHash;
import app.piece.PieceHashes;
import pieces.transfer.PieceTransferBase;
import stream.transfer.SyncReference;

import java.io.IOException;

final class UploadCacheDelegate extends PieceTransferBase {
	final UploadPieceCache owner;

	PieceUploader writer;

	ResizableCache storage;

	UploadCacheDelegate(UploadPieceCache owner) {
		this.owner = owner;

		this.writer = owner.uploadWriter;
		this.storage = owner.getDownloadStorage();
	}

	@Override
	public final void onPieceReady(TaskObserver p, SyncReference c, PieceHash t, PieceHashes u, Block[] bytes, long pieceSize) throws IOException, InterruptedException {
		// Storing before forwarding means the writer only sees pieces whose blocks are already
		// stored.
		this.storage.putAll(t, u, bytes);

		this.writer.onPieceReady(p, c, t, u, bytes, pieceSize);
	}

}
