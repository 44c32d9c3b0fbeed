/*
 * Holds blocks in an LRU map keyed by CacheKey, and AbstractCache uses it as its memory layer. The
 * large flag is ignored, close and clear both empty the map, and size always returns -1.
 */
package app.cache2;

import app.block.Block;
import app.codec2.LruCache;
import app.piece.PieceHash;
import app.piece.PieceHashes;
import org.slf4j.Logger;

import java.util.HashMap;

public class MemoryCache implements CacheBackend {
	
	private final HashMap<CacheKey,Block> entries;
	
	public MemoryCache(int capacity) {
		entries = new LruCache<CacheKey,Block>(capacity);
	}

	@Override
	public final void put(final CacheKey key, final Block block, boolean large) {
		entries.put(key, block);
	}

	@Override
	public final Block get(final CacheKey key) {
		return entries.get(key);
	}

	@Override
	public final void close() {
		entries.clear();
	}

	@Override
	public final void clear() {
		entries.clear();
	}

	@Override
	public final void putAll(final PieceHash key, final PieceHashes addrs, final Block[] values) {
		for (byte i=0; i < values.length; i++) {
			// The assert checks each block's digest against the piece hash at the same index.
			assert addrs.getHashes()[i].equals(values[i].digest());
			put(new CacheKey(key, i), values[i], true);
		}
	}

	@Override
	public final synchronized byte countBlocks(final PieceHash addr) {
		byte cnt = 0;
		// Probes only indexes 0 to 31, as AbstractCache.countBlocks does.
		for (byte i=0; i < 32; i++) { 
			final CacheKey n = new CacheKey(addr, i);
			if (entries.containsKey(n)) 
				cnt++;
		}
		return cnt;
	}

	@Override
	public final long size() {
		return -1L;
	}

	@Override
	public final void dump(final Logger log) {
		log.info("Cache content: " + this.entries.keySet());
	}

}
