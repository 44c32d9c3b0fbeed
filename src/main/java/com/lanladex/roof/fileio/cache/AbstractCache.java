package com.lanladex.roof.fileio.cache;

import com.lanladex.roof.fileio.FileIOInputStream;
import com.lanladex.roof.fileio.IFileIO;

import java.util.HashSet;
import java.util.Set;

/**
 * The base class for caching file data.
 *
 */
public abstract class AbstractCache {

	/**
	 * The maximum size which can be read in one call, used as the size of a cached block.
	 */
	static final long maxReadSize = FileIOInputStream.MAX_READ_SIZE;
	
	/**
	 * The handles to this item stored in the cache.
	 */
	private final Set<Integer> handles = new HashSet<Integer>();
	
	/**
	 * The item's id name.
	 */
	private final String itemId;
	
	/**
	 * The underlying FileIO implementation for caching.
	 */
	protected final IFileIO fileIO;

	/**
	 * Each cache serves one item id and reads through the given fileIO. Handles are added later by
	 * the owning AbstractCachedFileIO.
	 */
	public AbstractCache(IFileIO fileIO, String itemId) {
		this.fileIO = fileIO;
		this.itemId = itemId;
	}
	
	/**
	 * Adds a handle to the cache entry.
	 */
	public void addHandle(int handle) {
		// Handles are kept in a set, so adding the same handle twice counts it once. The owner
		// drops this cache when numHandles reaches zero.
		handles.add(handle);
	}
	
	/**
	 * Removes a handle from the cache entry.
	 */
	public void removeHandle(int handle) {
		handles.remove(handle);
	}
	
	/**
	 * Returns the number of handles stored in the cache entry.
	 */
	public int numHandles() {
		return handles.size();
	}
	
	/**
	 * Gets the string name representing this item.
	 */
	public String getItemId() {
		return itemId;
	}
	
	/**
	 * Invalidates all entries in the cache.
	 */
	public abstract void invalidateAll();
}
