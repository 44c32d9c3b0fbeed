/*
 * Declares one asynchronous read of a numbered block from a piece source, at a priority.
 */
package app.piece2;

import app.block.Block;
import app.cache.segment.PieceSource;
import async.Future2;
import java.io.IOException;

public interface BlockReader {
	public abstract Future2<Block, IOException> readBlock(PieceSource ref, int block, Priority priority);
}
