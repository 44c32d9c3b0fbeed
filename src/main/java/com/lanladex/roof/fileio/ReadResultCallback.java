package com.lanladex.roof.fileio;

import futures.af_2;
import futures.l_2;

import java.nio.ByteBuffer;

/**
 * Last stage of the retried read. Completes the caller's future with the retry's buffer or its
 * failure.
 */
final class ReadResultCallback implements l_2 {
	private final af_2 future;
	final ContentSizeCallback parent;
	public ReadResultCallback(ContentSizeCallback parent, af_2 future) {
		this.parent = parent;
		this.future = future;
	}
	@Override
	public final void a(Object result) {
		ByteBuffer res = (ByteBuffer)result;
		future.set(res);
	}
	@Override
	public final void a(Throwable f) {
		future.setException(f);
	}
}
