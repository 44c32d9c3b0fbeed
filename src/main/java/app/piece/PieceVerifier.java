/*
 * Callback invoked with a piece's hash, its digest scheme, its blocks and a length once that piece
 * is ready.
 */
package app.piece;

import app.block.Block;
import app.events.TaskObserver;
import stream.transfer.SyncReference;

import java.io.IOException;

public interface PieceVerifier
{
   void onPieceReady(TaskObserver observer, SyncReference review, PieceHash blob, PieceHashes scheme, Block[] body, long len)
           throws IOException, InterruptedException;
}
