package com.lanladex.roof.fileio.cache;

import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.fileio.FileIO;
import com.lanladex.roof.fileio.IFileIO;

import futures.ExceptionalFuture;
import futures.Futures;
import futures.ListenableFuture;
import futures.ListeningExecutorService;

import java.nio.ByteBuffer;

/**
 * An IRoofInterface implementation that wraps a FileIO object with additional caching for
 * read and write calls using the FileIO implementation as backend.
 *
 */
public class CachedFileIO extends AbstractCachedFileIO<BlockCache> {
	
	/**
	 * The ring buffer for cache entries.  
	 */
	private BufferRing entryPool;

	/**
	 * The executor service for asynchronous reads. 
	 */
	private ListeningExecutorService asyncExecutor;

	
	public CachedFileIO(FileIO base) {
		super(base);
	}
	
	@Override
	protected void reset() {
		super.reset();
		// Every BlockCache created by this instance shares this ring of poolSize entries.
		this.entryPool = new BufferRing(AbstractCachedFileIO.poolSize);
	}

	/**
	 * Creates a new cache.
	 * @param base the IFileIO this cache layer wraps 
	 * @param itemId the id of the cached item
	 */
	@Override
	protected BlockCache createCache(IFileIO base, String itemId) {
		return new BlockCache(base, itemId, entryPool);
	}

	@Override
	public ByteBuffer read(int handle, long offset, int numBytes, int options,
			ByteBuffer data) throws RoofException {
		return getByHandle(handle).readBlocks(handle, offset, numBytes, options, data);
	}

	@Override
	public ExceptionalFuture<ByteBuffer, RoofException> read_async(int handle,
			long offset, int numBytes, int options, ByteBuffer data) {
		// setAsyncExecutor must have been called first, because asyncExecutor is null until then.
		return Futures.catching((ListenableFuture) asyncExecutor.submit(new ReadTask(this, handle, offset, numBytes, options, data)), RoofException.MAPPER);
	}

	@Override
	public void write(int handle, long offset, ByteBuffer data) throws RoofException {
		getByHandle(handle).writeBlocks(handle, offset, data);		
	}
	
	@Override
	public ExceptionalFuture<Void, RoofException> write_async(int handle, long offset,
			ByteBuffer data) {
		return Futures.catching((ListenableFuture) asyncExecutor.submit(new WriteTask(this, handle, offset, data)), RoofException.MAPPER);
	}

	@Override
	public ExceptionalFuture<Boolean, RoofException> destroy_async(int handle, int timeoutSeconds) {
		// Here destroy runs as a DestroyTask on the executor instead of chaining DestroyCallback
		// onto base.destroy_async.
		return Futures.catching((ListenableFuture) asyncExecutor.submit(new DestroyTask(this, handle, timeoutSeconds)), RoofException.MAPPER);
	}

	@Override
	public void setAsyncExecutor(ListeningExecutorService executor) {
		// This class has its own asyncExecutor field; this override does not set the base class
		// field.
		this.asyncExecutor = executor;
	}

	@Override
	public void truncate(int handle, long length) throws RoofException {
		getByHandle(handle).truncateBlocks(handle, length);
	}

	@Override
	public ExceptionalFuture<Void, RoofException> truncate_async(int handle, long length) {
		return Futures.catching((ListenableFuture) asyncExecutor.submit(new TruncateTask(this, handle, length)), RoofException.MAPPER);
	}
}
