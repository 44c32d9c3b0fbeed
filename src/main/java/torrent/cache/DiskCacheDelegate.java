/*
 * Piece handler for the disk cache's full-file sessions. The blocks of each finished piece are put
 * into the download storage, and the same piece is then passed to the cache's uploader. Both
 * targets are read from the owner once, when the delegate is built.
 */
package torrent.cache;

import app.block.Block;
import app.cache2.ResizableCache;
import app.events.TaskObserver;
import app.piece.PieceHash;
import app.piece.PieceHashes;
import pieces.transfer.PieceTransferBase;
import stream.transfer.SyncReference;

import java.io.IOException;

final class DiskCacheDelegate extends PieceTransferBase {
	final DiskPieceCache owner;

	PieceTransferBase delegate;

	ResizableCache storage;

	DiskCacheDelegate(DiskPieceCache owner) {
		this.owner = owner;

		this.delegate = owner.getManager();
		this.storage = owner.getDownloadStorage();
	}

	@Override
	public final void onPieceReady(TaskObserver p, SyncReference c, PieceHash t, PieceHashes u, Block[] bytes, long pieceSize) throws IOException, InterruptedException {	
		// Storing comes first, so the blocks are already cached when the uploader sees the piece;
		// if putAll throws, the uploader is not called.
		this.storage.putAll(t, u, bytes);

		this.delegate.onPieceReady(p, c, t, u, bytes, pieceSize);
	}
}
