/*
 * Puts a small in-memory LRU layer in front of a disk store and an optional parent cache, with
 * blocks keyed by piece key plus index. Large writes go to both layers after the subclass's evict
 * hook runs, and reads check memory, then disk, then the parent chain. Most public operations are
 * synchronized on the instance. Checked library exceptions are rethrown as IOException or
 * RuntimeException, depending on the method.
 */
package app.cache2;

import app.block.Block;
import app.block.Digest;
import app.piece.PieceHash;
import app.piece.PieceHashes;
import app.solrira.AbortException;
import app.solrira.FileException;
import app.solrira.UnexpectedException;
import app.solrira.WrapperException;
import cache.CorruptionLogger;
import flags.Flags;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public abstract class AbstractCache implements CacheBackend {

	protected static final Logger LOG = LoggerFactory.getLogger(AbstractCache.class);

	protected app.cache5.DiskCache<CacheKey, Block> store;

	private MemoryCache memory;

	/**
	 * Consulted by get and containsRecursive on a miss; null ends the chain.
	 */
	private AbstractCache parent;

	public AbstractCache(Logger logger, File cacheDir, final String prefix) throws IOException, InterruptedException {
		try {
			this.store = new app.cache5.DiskCache<CacheKey, Block>(new CorruptionLogger(logger), cacheDir, prefix, new CacheKeySerializer(), new BlockSerializer(), (byte)0);
			this.store.disallowWrites();
			// The LRU capacity is 8 when Flags.slowMode is set and 64 otherwise.
			this.memory = new MemoryCache(Flags.slowMode ? 8 : 64);
		} catch (FileException solriRaError) {
			// initCause keeps the library error as the cause of the IOException that is thrown.
			throw (IOException)new IOException().initCause(solriRaError);
		}
	}

	public final void setParent(AbstractCache parent) {
		this.parent = parent;
	}


	@Override
	public final synchronized void putAll(final PieceHash addr, PieceHashes hashes, Block[] byts) throws IOException {
		// Evict runs once here and again inside each large put below.
		evict();
		// Block position i becomes the CacheKey index and also selects the matching digest in
		// hashes.
		for (byte i=0; i < byts.length; i++) {
			final Digest check = byts[i].digest();
			assert hashes.getHash(i).equals(check) : hashes.getHash(i) + ", " + check + ", again: " + byts[i].digest();
			put(new CacheKey(addr, i), byts[i], true);
		}
	}


	/** Whether the key is stored in this cache or in one of its parents */
	private synchronized boolean containsRecursive(final CacheKey n) throws WrapperException, UnexpectedException, FileException, AbortException {
		// Only the disk store is checked here, not the memory layer; a miss walks up the parent
		// chain.
		return store.isCurrent(n) || (parent != null && parent.containsRecursive(n));
	}

	@Override
	public final synchronized byte countBlocks(final PieceHash addr) throws IOException {
		byte cnt = 0;
		// Probes indexes 0 to 31, so the count is between 0 and 32 and blocks at higher indexes
		// are not counted.
		for (byte i=0; i < 32; i++) { 
			boolean blockPresent;
			try {
				blockPresent = containsRecursive(new CacheKey(addr, i));
			} catch (UnexpectedException e) {
				throw new RuntimeException(e);
			} catch (FileException solriRaError) {
				throw (IOException)new IOException().initCause(solriRaError);
			} catch (WrapperException e) {
				throw new RuntimeException(e);
			} catch (AbortException e) {
				throw new RuntimeException(e);
			}
			if (blockPresent) {
				cnt++;
			}
		}
		return cnt;
	}


	/**
	 * Stores an item in the memory cache. Large items are also written to
	 * the disk store, after eviction has been triggered.
	 */
	@Override
	public synchronized void put(final CacheKey key, final Block value, boolean large) throws IOException {
		try {
			// Non-large items live only in memory until the LRU drops them. Large ones call evict
			// before the disk write, so an eviction failure stops both writes.
			if (large) {
				evict();
				store.put(key, value);
			}
			memory.put(key, value, large);
		} catch (WrapperException e) {
			throw (IOException)new IOException().initCause(e);
		} catch (UnexpectedException e) {
			throw new RuntimeException(e);
		} catch (FileException solriRaError) {
			throw (IOException)new IOException().initCause(solriRaError);
		} catch (AbortException e) {
			throw new RuntimeException(e);
		}	
	}


	/**
	 * Looks up the memory cache, then the disk store, then the parent cache.
	 */
	@Override
	public final synchronized Block get(final CacheKey key) throws IOException {
		try {
			// A disk hit is copied into memory as non-large, so the next get for that key is
			// served from memory. A parent hit is returned without being copied into this cache.
			Block value = memory.get(key);
			if (value == null) {
				value = store.get(key);
				if (value != null)
					memory.put(key, value, false);
				else {
					if (parent != null)
						value = parent.get(key);
					else value = null;
				}
			}
			return value;
		} catch (WrapperException e) {
			throw (IOException)new IOException().initCause(e);
		} catch (UnexpectedException e) {
			throw new RuntimeException(e);
		} catch (FileException solriRaError) {
			throw (IOException)new IOException().initCause(solriRaError);
		}	
	}


	@Override
	public final long size() {
		long size = 0;
		// A WrapperException from the store is swallowed, and the size is then reported as 0.
		try { size = store.getSizeBytes(); } catch (WrapperException e) { }
		return size;
	}

	@Override
	public final synchronized void clear() {
		// Only the disk store is cleared; the memory layer and the parent keep their entries.
		store.clear();
	}

	@Override
	public final synchronized void close() {
		try {
			// Repair runs before the memory layer is emptied; if repair throws WrapperException,
			// the memory clear is skipped.
			store.repair();
			memory.close();
		} catch (WrapperException e) {
			// ignored
		} catch (FileException solriRaError) {
			throw new RuntimeException(solriRaError);
		} catch (AbortException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public final void dump(final Logger log) throws IOException {
		try {
			final int[] segmentSizes = store.getSegmentSizes();
			// Above 100000 segments only the count is logged, which keeps the line short.
			log.info("Cache content: " + (segmentSizes.length > 100000 ? segmentSizes.length + " entries" : Arrays.toString(segmentSizes)));
		} catch (WrapperException e) {
			throw (IOException)new IOException().initCause(e);
		}	
	}

	/** Called before writes to keep the cache within its limits. */
	protected abstract void evict() throws IOException;

}
