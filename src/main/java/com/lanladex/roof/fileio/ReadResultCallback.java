/*
 * Completes the caller's future with the outcome of the retried read that ContentSizeCallback
 * starts: the buffer on success, the exception otherwise.
 */
package com.lanladex.roof.fileio;

import futures.SettableFuture;
import futures.Callback;

import java.nio.ByteBuffer;

final class ReadResultCallback implements Callback {
	private final SettableFuture future;
	final ContentSizeCallback parent;
	public ReadResultCallback(ContentSizeCallback parent, SettableFuture future) {
		this.parent = parent;
		this.future = future;
	}
	@Override
	public final void onSuccess(Object result) {
		ByteBuffer res = (ByteBuffer)result;
		future.set(res);
	}
	@Override
	public final void onFailure(Throwable f) {
		future.setException(f);
	}
}
