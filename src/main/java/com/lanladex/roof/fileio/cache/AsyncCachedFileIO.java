/*
 * Serves read, write and truncate through one AsyncFileCache per open path, and all those caches
 * share a single entry pool of poolSize slots. The blocking forms wait on the async result for up
 * to 60 seconds. The async forms return a failed future with InvalidHandleException for an
 * unregistered handle instead of throwing.
 */
package com.lanladex.roof.fileio.cache;

import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.fileio.FileIO;
import com.lanladex.roof.fileio.IFileIO;
import com.lanladex.roof.fileio.exceptions.InvalidHandleException;

import futures.FutureExecutors;
import futures.ExceptionalFuture;
import futures.Futures;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * An IRoofInterface implementation that wraps a FileIO object with additional caching for
 * read and write calls, served through asynchronous reads.
 *
 */
public class AsyncCachedFileIO extends AbstractCachedFileIO<AsyncFileCache> {

	/**
	 * The object pool of cache entries.
	 */
	private AsyncEntryPool entryPool;
	
	/**
	 * Creates the AsyncCachedFileIO object.
	 */
	public AsyncCachedFileIO(FileIO base) {
		super(base);
	}

	/**
	 * This runs from the superclass constructor before this class's field initializers, which is
	 * why entryPool has no initializer that would overwrite it. One pool serves every file's
	 * cache, so all files compete for its slots.
	 */
	@Override
	protected void reset() {
		super.reset();
		this.entryPool = new AsyncEntryPool(AbstractCachedFileIO.poolSize);		
	}
	
	@Override
	protected AsyncFileCache createCache(IFileIO base, String itemId) {
		// directExecutor runs block callbacks on whichever thread completes the read.
		return new AsyncFileCache(base, itemId, entryPool, FutureExecutors.directExecutor());
	}
	
	@Override
	public ByteBuffer read(int handle, long position, int length, int options,
			ByteBuffer data) {
		try {
			try {
				// A wait longer than 60 seconds becomes the library's TimeoutException. Every
				// failure, checked or not, is rethrown undeclared through sneakyThrow.
				return read_async(handle, position, length, options, data).checkedGet(60, TimeUnit.SECONDS);
			} catch (TimeoutException e) {
				throw new com.lanladex.roof.exception.TimeoutException();
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public ExceptionalFuture<ByteBuffer, RoofException> read_async(int handle,
			long position, int length, int options, ByteBuffer data) {
		try {
			return getByHandle(handle).read(handle, position, length, options, data);
		} catch (InvalidHandleException e) {
			return Futures.immediateFailedCheckedFuture(e);
		}
	}
	
	@Override
	public void write(int handle, long position, ByteBuffer data) {
		try {
			try {
				// The write goes through the cache, so its blocks are invalidated before the base
				// write starts.
				getByHandle(handle).write(handle, position, data).checkedGet(60, TimeUnit.SECONDS);
			} catch (TimeoutException e) {
				throw new com.lanladex.roof.exception.TimeoutException();
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public ExceptionalFuture<Void, RoofException> write_async(int handle,
			long position, ByteBuffer data) {
		try {
			return getByHandle(handle).write(handle, position, data);
		} catch (InvalidHandleException e) {
			return Futures.immediateFailedCheckedFuture(e);
		}
	}
	
	@Override
	public void truncate(int handle, long length) throws InvalidHandleException {
		try {
			try {
				getByHandle(handle).truncate(handle, length).checkedGet(60, TimeUnit.SECONDS);
			} catch (TimeoutException e) {
				throw new com.lanladex.roof.exception.TimeoutException();
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	
	@Override
	public ExceptionalFuture<Void, RoofException> truncate_async(int handle, long length) {
		try {
			return getByHandle(handle).truncate(handle, length);
		} catch (InvalidHandleException e) {
			return Futures.immediateFailedCheckedFuture(e);
		}
	}

	/**
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred as an unchecked type at each call, so this cast lets a checked exception
		// escape without a throws clause. The method never returns, and callers write throw in
		// front of it only to satisfy flow analysis.
		throw (T) thrown;
	}
}
