package com.lanladex.roof.fileio;

import futures.af_2;
import futures.l_2;
import futures.m_2;

import java.nio.ByteBuffer;

final class ContentSizeCallback implements l_2 {
	private final long offset;
	private final int readHandle;
	private final int bytesPerBlock;
	private final ByteBuffer nullTerminate;
	private final af_2 future;
	private final Throwable failure;
	final ReadEofCallback parent;
	
	public ContentSizeCallback(ReadEofCallback parent, long offset, int readHandle, int bytesPerBlock,
			ByteBuffer nullTerminate, af_2 future, Throwable failure) {
		this.parent = parent;
		this.offset = offset;
		this.readHandle = readHandle;
		this.bytesPerBlock = bytesPerBlock;
		this.nullTerminate = nullTerminate;
		this.future = future;
		this.failure = failure;
	}
	@Override
	public final void a(Object result) {
		Long contentSize = (Long) result;
		// Retries only when bytes remain past offset. Example: size 1000 and offset 900 read 100
		// bytes, through the plain read so no second retry happens.
		if (offset < contentSize)
			m_2.a(
				parent.io.superReadAsync(readHandle, offset, (int) (contentSize.longValue() - offset), bytesPerBlock, nullTerminate),
				new ReadResultCallback(this, future), parent.io.asyncExecutor
			);
		else //offset >= content size
			future.setException(failure);
	}
	@Override
	public final void a(Throwable f) {
		future.setException(f);
	}
}
