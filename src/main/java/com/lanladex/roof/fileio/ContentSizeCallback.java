/*
 * Retries a read that hit end of file, once the file's content size is known. ReadEofCallback
 * registers it on getContentSize_async. If bytes remain past offset, it reads just those bytes
 * through superReadAsync, and ReadResultCallback then completes the shared future. Otherwise the
 * future fails with the original end-of-file error.
 */
package com.lanladex.roof.fileio;

import futures.SettableFuture;
import futures.Callback;
import futures.Futures;

import java.nio.ByteBuffer;

final class ContentSizeCallback implements Callback {
	private final long offset;
	private final int readHandle;
	private final int bytesPerBlock;
	private final ByteBuffer nullTerminate;
	private final SettableFuture future;
	private final Throwable failure;
	final ReadEofCallback parent;
	
	public ContentSizeCallback(ReadEofCallback parent, long offset, int readHandle, int bytesPerBlock,
			ByteBuffer nullTerminate, SettableFuture future, Throwable failure) {
		this.parent = parent;
		this.offset = offset;
		this.readHandle = readHandle;
		this.bytesPerBlock = bytesPerBlock;
		this.nullTerminate = nullTerminate;
		this.future = future;
		this.failure = failure;
	}
	@Override
	public final void onSuccess(Object result) {
		Long contentSize = (Long) result;
		// Example: content size 1000 and offset 600 request 400 bytes from offset 600.
		// superReadAsync skips the end-of-file handling, so the retry cannot trigger another
		// retry. An offset of 1000 or more fails the future with the stored failure.
		if (offset < contentSize)
			Futures.addCallback(
				parent.io.superReadAsync(readHandle, offset, (int) (contentSize.longValue() - offset), bytesPerBlock, nullTerminate),
				new ReadResultCallback(this, future), parent.io.asyncExecutor
			);
		else //offset >= content size
			future.setException(failure);
	}
	@Override
	public final void onFailure(Throwable f) {
		future.setException(f);
	}
}
