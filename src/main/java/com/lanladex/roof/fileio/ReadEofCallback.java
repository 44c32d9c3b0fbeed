/*
 * Receives the first async read's outcome. A buffer completes the caller's future directly. An
 * EndOfFileException starts a content-size lookup whose ContentSizeCallback may retry with the
 * remaining length. Any other failure fails the future at once. The callback keeps the read's
 * original arguments so the retry can reuse them.
 */
package com.lanladex.roof.fileio;

import com.lanladex.roof.fileio.exceptions.EndOfFileException;

import futures.SettableFuture;
import futures.Callback;
import futures.Futures;

import java.nio.ByteBuffer;

final class ReadEofCallback implements Callback {
	private final SettableFuture future;
	private final int readHandle;
	private final long offset;
	/**
	 * Holds the value that read_async passes as readhSize. ContentSizeCallback forwards it in the
	 * readhSize position of the retried read.
	 */
	private final int bytesPerBlock;
	private final ByteBuffer nullTerminate;
	final StatePreservingFileIO io;
	
	public ReadEofCallback(StatePreservingFileIO instance, SettableFuture future, int readHandle,
			long offset, int bytesPerBlock, ByteBuffer nullTerminate) {
		this.io = instance;
		this.future = future;
		this.readHandle = readHandle;
		this.offset = offset;
		this.bytesPerBlock = bytesPerBlock;
		this.nullTerminate = nullTerminate;
	}
	@Override
	public final void onSuccess(Object result) {
		ByteBuffer res = (ByteBuffer)result;
		future.set(res);
	}
	@Override
	public final void onFailure(Throwable failure) {
		// Only end of file leads to a retry. Any other exception fails the future at once, without
		// the extra content-size call.
		if (failure instanceof EndOfFileException)
			Futures.addCallback(io.getContentSize_async(readHandle),
				new ContentSizeCallback(this, offset, readHandle, bytesPerBlock, nullTerminate, future, failure)
			, io.asyncExecutor);
		else
			future.setException(failure);
	}
}
