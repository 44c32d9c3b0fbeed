package com.lanladex.roof.fileio.cache;

import futures.l_2;

final class DestroyCallback implements l_2 {
	final AbstractCachedFileIO io;
	private final int handle;

	DestroyCallback(AbstractCachedFileIO io, int handle) {
		this.io = io;
		this.handle = handle;
	}

	@Override
	public final void a(Object result) {
		// Only a true result drops the cache. Failures are ignored and leave it registered.
		if ((Boolean) result)
			io.removeCache(handle);
	}

	@Override
	public final void a(Throwable failure) {
	}
}
