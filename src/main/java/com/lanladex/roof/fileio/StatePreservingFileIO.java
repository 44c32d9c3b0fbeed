/*
 * Adds two behaviours on top of FileIO. It remembers the first URI passed to resolveURI and
 * replays it by index 11 when an instance is initialized. It changes reads and writes: an empty
 * write makes no remote call, and a read that fails with end of file is retried once with only the
 * bytes left before the content size. The async read runs through ReadEofCallback,
 * ContentSizeCallback and ReadResultCallback, which share one SettableFuture and the executor set
 * by setAsyncExecutor.
 */
package com.lanladex.roof.fileio;

import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.fileio.exceptions.EndOfFileException;

import futures.FutureExecutors;
import futures.SettableFuture;
import futures.ExceptionalFuture;
import futures.Futures;
import futures.ListeningExecutorService;

import java.nio.ByteBuffer;

public class StatePreservingFileIO extends FileIO{
	/**
	 * First URI given to either resolveURI form. Once set, it is never replaced.
	 */
	String initUri;
	ListeningExecutorService asyncExecutor;
	
	@Override
	public Class<?> getInterfaceClass() {
		return IFileIO.class;
	}
	
	@Override
	public void initializeInstance(final Object idInstance) throws RoofException {
		// With no URI resolved yet, nothing is replayed for the new instance.
		if (initUri!=null) getInvoker().callMethodDirect(idInstance, 11, initUri);
	}
	
	@Override
	public String resolveURI(String uri) throws RoofException {
		try {
			return super.resolveURI(uri);
		} finally {
			// The URI is stored in finally, so it is recorded even when the remote call throws.
			if (initUri==null) initUri = uri;
		}
	}
	
	@Override
	public ExceptionalFuture<String, RoofException> resolveURI_async(final String uri) {
		ExceptionalFuture<String, RoofException> future = super.resolveURI_async(uri);
		// The direct executor runs the listener on the thread that completes the future, so
		// initUri is set as soon as the call finishes.
		future.addListener(new InitUriRunnable(this, uri), FutureExecutors.directExecutor());
		return future;
	}
	
	@Override
	public void write(int writeHandle, long offset, ByteBuffer buffer)
			throws RoofException {
		// A buffer with nothing remaining makes no remote call. The async form returns an already
		// completed null future in that case.
		if (buffer.remaining()>0)
			super.write(writeHandle, offset, buffer);
	}
	
	@Override
	public ExceptionalFuture<Void, RoofException> write_async(int writeHandle,
			long offset, ByteBuffer buffer) {
		
		return buffer.remaining()>0 ? super.write_async(writeHandle, offset, buffer)
				: Futures.immediateFuture((Void) null);
	}
	
	@Override
	public ByteBuffer read(int readHandle, long offset, int bytesPerBlock,
			int readhSize, ByteBuffer nullTerminate) throws RoofException {
		try {
			return super.read(readHandle, offset, bytesPerBlock, readhSize, nullTerminate);
		} catch (EndOfFileException e) {
			// Example: content size 1000 and offset 900 give lengthLeft 100, which is re-read in
			// the bytesPerBlock position. Offset 1000 gives 0, so the original exception is
			// rethrown. A second end of file from the retry is not caught.
			long lengthLeft = getContentSize(readHandle) - offset;
			if (lengthLeft<=0) throw e;
			else return super.read(readHandle, offset, (int) lengthLeft, readhSize, nullTerminate);
		}
	}
	
	@Override
	public ExceptionalFuture<ByteBuffer, RoofException> read_async(
			int readHandle, long offset, int bytesPerBlock, int readhSize,
			ByteBuffer nullTerminate) {
	
		SettableFuture future = SettableFuture.create();
		Futures.addCallback(super.read_async(readHandle, offset, bytesPerBlock, readhSize, nullTerminate),
				new ReadEofCallback(this, future, readHandle, offset, readhSize, nullTerminate), asyncExecutor); 
		
		// Exposes the plain SettableFuture as an ExceptionalFuture typed on RoofException, with
		// RoofException.MAPPER applied to failures.
		return Futures.catching(future, RoofException.MAPPER);
	}
	
	// Plain read without the end-of-file retry, used for the retried read itself
	ExceptionalFuture<ByteBuffer, RoofException> superReadAsync(int readHandle, long offset, int bytesPerBlock,
			int readhSize, ByteBuffer nullTerminate) {
		return super.read_async(readHandle, offset, bytesPerBlock, readhSize, nullTerminate);
	}
	
	@Override
	public void setAsyncExecutor(ListeningExecutorService exec) {
		// Keeps its own reference because read_async and the callbacks pass io.asyncExecutor to
		// Futures.addCallback. It must be set before any async read.
		this.asyncExecutor = exec;
		super.setAsyncExecutor(exec);
	}
	
}
