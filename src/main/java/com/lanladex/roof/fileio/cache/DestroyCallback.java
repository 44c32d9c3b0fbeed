/*
 * Releases a handle's cache once an asynchronous destroy reports true. A false result or a failure
 * leaves the cache registered.
 */
package com.lanladex.roof.fileio.cache;

import futures.Callback;

final class DestroyCallback implements Callback {
	final AbstractCachedFileIO io;
	private final int handle;

	DestroyCallback(AbstractCachedFileIO io, int handle) {
		this.io = io;
		this.handle = handle;
	}

	@Override
	public final void onSuccess(Object result) {
		if ((Boolean) result)
			io.removeCache(handle);
	}

	@Override
	public final void onFailure(Throwable failure) {
	}
}
