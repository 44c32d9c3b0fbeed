package com.lanladex.roof.fileio.cache;

import futures.af_2;
import futures.l_2;

final class OpenCallback implements l_2 {

	final AbstractCachedFileIO io;
	private final String fileId;
	private final af_2 res;

	OpenCallback(AbstractCachedFileIO io,
			String fileId, af_2 res) {
		super();
		this.io = io;
		this.fileId = fileId;
		this.res = res;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void a(Object result) {
		// The handle is registered before res completes, so anyone waiting on the open can use it
		// at once.
		Integer handle = (Integer) result;
		io.addHandle(fileId, handle);
		res.set(handle);
	}

	@Override
	public final void a(Throwable throwable) {
		res.setException(throwable);
	}
}
