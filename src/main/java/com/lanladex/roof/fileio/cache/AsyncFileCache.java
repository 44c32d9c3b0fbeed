package com.lanladex.roof.fileio.cache;

import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.fileio.IFileIO;

import collections.IntKeyMap;

import futures.SettableFuture;
import futures.ExceptionalFuture;
import futures.Futures;
import futures.ListenableFuture;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sys.Time;

/**
 * A cache for storing recently read file blocks which can be read asynchronously.
 *
 */
class AsyncFileCache extends AbstractCache {

	static final Logger log = LoggerFactory.getLogger(AsyncFileCache.class);
	
	/**
	 * The map which holds the blocks associated with this file.
	 */
	private IntKeyMap<CacheExpiryCallback> blocks = new IntKeyMap<CacheExpiryCallback>();

	/**
	 * The object pool of cache entries.
	 */
	private final AsyncEntryPool entryPool;

	/**
	 * Runs the callbacks and listeners of the block reads.
	 */
	Executor executor;
	
	/**
	 * Creates the cache for the given item.
	 */
	AsyncFileCache(IFileIO fileIO, String fileId, AsyncEntryPool entryPool, 
			Executor executor){
		super(fileIO, fileId);
		this.entryPool = entryPool;
		this.executor = executor;
	}
	
	/**
	 * Reads (or retrieves from cache) a block and returns the future for retrieving the read content.
	 * Recursively starts readahead requests if {@code readAhead} is larger
	 * than 0.
	 * 
	 * @return the future for the current block 
	 */
	private ExceptionalFuture<ByteBuffer, RoofException> readBlock(int block, int handle, int options, int readAhead) {
		CacheExpiryCallback entry = blocks.get(block);
		ExceptionalFuture<ByteBuffer, RoofException> f = null;
		// An entry is reused only before expiresAt and while the pool has not nulled its future.
		// Otherwise the block is requested again.
		if (entry != null && Time.millis() < entry.expiresAt) {
			f = entry.future;
			if (f != null) {
				log.trace("cache hit for handle {} block {}", handle, block);
				// failures holds the largest readahead already started from this block, so
				// repeated hits extend the chain only when asked for a longer one.
				if (readAhead > entry.failures) {
					entry.failures = readAhead;
					readBlock(block+1, handle, options, readAhead-1);
				}
				return f;
			}
		}
		log.trace("request block for handle {} block {}", handle, block);
		// Blocks are aligned to maxReadSize, so block 3 starts at 3 * maxReadSize. block is
		// widened to long before the multiply.
		f = fileIO.read_async(handle, block * maxReadSize, (int)maxReadSize, options, null);
		entry = entryPool.getFreeEntry(f);
		blocks.put(block, entry);
		
		if (log.isTraceEnabled())
			f.addListener(new BlockFinishedLogger(this, handle, block), executor);
		
		// With readAhead 4 this requests the current block plus the next four, one less at each
		// recursion step.
		if (readAhead > 0) {
			entry.failures = readAhead;
			readBlock(block+1, handle, options, readAhead-1);
		}
		
		return f;
	}
	
	/**
	 * Reads {@code bytes} bytes at {@code offset}, using cached blocks where possible.
	 * @return a future for the read content
	 */
	public final ExceptionalFuture<ByteBuffer, RoofException> read(int fileHandle, long offset, int bytes, int option, ByteBuffer target) {
		int readStart = (int)(offset / maxReadSize);
		int blockOffset = (int)(offset % maxReadSize);
		// This counts the blocks touched. With blockOffset 10 and bytes equal to maxReadSize M, it
		// gives (10 + M - 1) / M + 1 = 2. bytes 0 still reads one block.
		int readCount = (blockOffset + bytes - 1) / (int)maxReadSize + 1;
		SettableFuture<ByteBuffer> responseFuture;
		if (readCount > 1) {
			responseFuture = readBlocks(fileHandle, bytes, option, target, readStart, blockOffset, readCount);
		} else {
			responseFuture = SettableFuture.create();
			ExceptionalFuture<ByteBuffer, RoofException> blockFuture;
			synchronized (blocks) {
				blockFuture = readBlock(readStart, fileHandle, option, AbstractCachedFileIO.blockSize);
			}
			SliceCallback callback = new SliceCallback(this, blockOffset, bytes, target, responseFuture);
			Futures.addCallback(blockFuture, callback, executor);
		}
		return Futures.catching(responseFuture, RoofException.MAPPER);
	}

	private SettableFuture<ByteBuffer> readBlocks(int fileHandle, int bytes, int option, ByteBuffer target, int readStart, int blockOffset,
			int readCount) {
		/* read multiple blocks and use gather task */
		ArrayList<ExceptionalFuture<ByteBuffer, RoofException>> blockFutures = new ArrayList<ExceptionalFuture<ByteBuffer, RoofException>>(readCount);
		
		// Holding the blocks lock for the loop stops invalidateAll from clearing the map partway
		// through one gather.
		synchronized (blocks) {
			while (readCount > 0) {
				ExceptionalFuture<ByteBuffer, RoofException> blockFuture = readBlock(readStart, fileHandle, option, AbstractCachedFileIO.blockSize);
				blockFutures.add(blockFuture);
				readStart++;
				readCount--;
			}
		}
		
		SettableFuture<ByteBuffer> responseFuture = SettableFuture.create();
		ListenableFuture allFutures = Futures.allAsList(blockFutures); 
		GatherCopyTask gather = new GatherCopyTask(this, target, blockOffset, bytes, allFutures, blockFutures, responseFuture);
		allFutures.addListener(gather, executor);
		return responseFuture;
	}

	/**
	 * Writes to the given fileHandle. Clears all cache entries.
	 * @param fileHandle the filehandle to write to
	 * @param offset the offset at which to start writing
	 * @param data the data to write
	 * @return the future result
	 */
	public final synchronized ExceptionalFuture<Void, RoofException> write(int fileHandle, long offset, ByteBuffer data) {
		// Every cached block of this file is dropped before the write, so later reads fetch data
		// again instead of serving earlier content.
		invalidateAll();
		return fileIO.write_async(fileHandle, offset, data);
	}	
	
	public final synchronized ExceptionalFuture<Void, RoofException> truncate(int fileHandle, long length) {
		invalidateAll();
		return fileIO.truncate_async(fileHandle, length);
	}

	@Override
	public void invalidateAll() {
		synchronized (blocks) {
			blocks.clear();
		}		
	}
	
	
}
