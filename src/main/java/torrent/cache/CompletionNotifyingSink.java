/*
 * Piece source that, when resolved, first records the resolved blob in the owning disk cache's
 * index under the piece's blob id. The normal resolution runs after that, and later sinks for the
 * same id can then use the indexed blob.
 */
package torrent.cache;

import app.cache.segment.LazyPieceSource;
import blobs.Blob;
import blobs.Piece;
import request.RequestDispatcher;
import visitor.MessageVisitor;

final class CompletionNotifyingSink extends LazyPieceSource {
	final DiskPieceCache owner;
	private final Piece piece;

	CompletionNotifyingSink(DiskPieceCache owner, RequestDispatcher writer, MessageVisitor source, Piece info, Piece piece) {
		super(writer, source, info);
		this.owner = owner;
		this.piece = piece;
	}

	@Override
	public final synchronized void setResolved(Blob info) {
		this.owner.fileIndex.put(this.piece.getBlobId(), info);
		super.setResolved(info);
	}
}
