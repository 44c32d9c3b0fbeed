/*
 * Cache that stores nothing. Writes are discarded and get always returns null. countBlocks is 0,
 * size is -1 and the maximum size is 0.
 */
package app.cache2;

import app.block.Block;
import app.piece.PieceHash;
import app.piece.PieceHashes;
import org.slf4j.Logger;

public final class NullCache implements ResizableCache {

	@Override
	public final void put(final CacheKey key, final Block block, boolean large) {
		//void
	}

	@Override
	public final void putAll(final PieceHash key, final PieceHashes addrs, final Block[] values) {
		//void
	}

	@Override
	public final Block get(final CacheKey key) {
		return null;
	}

	@Override
	public final void close() {
		//void
	}

	@Override
	public final void clear() {
		//void
	}

	@Override
	public final byte countBlocks(final PieceHash addr) {
		return 0;
	}

	@Override
	public final long size() {
		return -1L;
	}

	@Override
	public final void dump(final Logger log) {
		//void
	}

	@Override
	public final long getMaxSize() {
		return 0L;
	}

	@Override
	public final void setMaxSize(final long maxSizeBytes) {
		//void
	}

	/**
	 * The parent is ignored, so misses never reach another cache.
	 */
	@Override
	public final void setParent(final AbstractCache parent) {
		//void
	}

	
}
