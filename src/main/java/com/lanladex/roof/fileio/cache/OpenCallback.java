/*
 * Registers a newly opened handle under its path before completing the caller's future with it, so
 * the handle is usable once that future finishes. A failed open passes its exception to the
 * caller's future unchanged.
 */
package com.lanladex.roof.fileio.cache;

import futures.SettableFuture;
import futures.Callback;

final class OpenCallback implements Callback {

	final AbstractCachedFileIO io;
	private final String fileId;
	private final SettableFuture res;

	OpenCallback(AbstractCachedFileIO io,
			String fileId, SettableFuture res) {
		super();
		this.io = io;
		this.fileId = fileId;
		this.res = res;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void onSuccess(Object result) {
		Integer handle = (Integer) result;
		io.addHandle(fileId, handle);
		res.set(handle);
	}

	@Override
	public final void onFailure(Throwable throwable) {
		res.setException(throwable);
	}
}
