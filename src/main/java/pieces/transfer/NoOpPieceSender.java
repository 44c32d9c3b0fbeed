/*
 * Piece verifier that accepts every ready piece without sending anything. It inherits the base
 * sendPiece, which throws when called.
 */
package pieces.transfer;

import app.block.Block;
import app.events.TaskObserver;
import app.piece.PieceHash;
import app.piece.PieceHashes;
import stream.transfer.SyncReference;

public final class NoOpPieceSender extends PieceTransferBase
{

	@Override
	public final void onPieceReady(TaskObserver observer, SyncReference handler, PieceHash pieceId,
			PieceHashes hashes, Block[] blocks, long dataLength)
	{
	}
}
