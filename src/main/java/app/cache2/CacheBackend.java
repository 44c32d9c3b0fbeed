/*
 * Contract shared by the memory, disk-backed and no-op caches, which hold blocks under a piece key
 * plus index; a miss in get yields null in each shown implementation.
 */
package app.cache2;

import app.block.Block;
import app.piece.PieceHash;
import app.piece.PieceHashes;
import org.slf4j.Logger;

import java.io.IOException;

public interface CacheBackend {
	
	void put(CacheKey key, Block block, boolean large) throws IOException;
	
	void putAll(PieceHash key, PieceHashes digests, Block[] byts) throws IOException;
	
	Block get(CacheKey n) throws IOException;
	
	void close();
	
	void clear();
	
	long size();
	
	byte countBlocks(PieceHash key) throws IOException;
	
	void dump(final Logger log) throws IOException;
	
}
