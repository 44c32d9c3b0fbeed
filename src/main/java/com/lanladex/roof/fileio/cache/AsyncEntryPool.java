package com.lanladex.roof.fileio.cache;

import com.lanladex.roof.exception.RoofException;

import futures.ExceptionalFuture;

import java.nio.ByteBuffer;

/**
 * A ring buffer for {@link CacheExpiryCallback} objects.  
 *  
 */
public class AsyncEntryPool {

	/**
	 * The number of entries in this object pool.
	 */
	private int size;
	
	/**
	 * The ringbuffer array.
	 */
	private CacheExpiryCallback[] entries;
	
	/**
	 * The current position in the ringbuffer array.
	 */
	private int position;

	
	/**
	 * Creates the object pool.
	 * @param size the size (number of entries) the pool should contain
	 */
	public AsyncEntryPool(int size) {
		this.size = size;
		this.entries = new CacheExpiryCallback[size];
	}
	
	/**
	 * Replaces the next entry in the ring buffer. If the buffer is full
	 * ({@code size} items were added), the oldest object, i.e. the head of the ring buffer,
	 * is replaced automatically and loses its future.
	 *  
	 * @param f the future the new entry holds
	 * @return the new entry.
	 */
	public CacheExpiryCallback getFreeEntry(ExceptionalFuture<ByteBuffer, RoofException> f) {
		synchronized (entries) {
			// Once size entries exist, each call evicts the oldest one by nulling its future.
			// readBlock then treats that block as uncached.
			CacheExpiryCallback oldEntry = entries[position];
			if (oldEntry != null)
				oldEntry.future = null;
			final CacheExpiryCallback newEntry = new CacheExpiryCallback(f);
			entries[position] = newEntry;
			// With size 20, positions run 0 to 19 and then wrap back to 0.
			position = (position+1) % size;
			return newEntry;
		}
	}

}
