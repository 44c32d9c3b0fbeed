/*
 * Defers truncating one handle to a given size as a Callable run against the owning CachedFileIO.
 */
package com.lanladex.roof.fileio.cache;

import com.lanladex.roof.exception.RoofException;

import java.util.concurrent.Callable;

final class TruncateTask implements Callable<Object> {

	TruncateTask(final CachedFileIO owner, final int handle, final long size) {
		this.owner = owner;
		this.handle = handle;
		this.size = size;
	}
	
	@Override
	public final Object call() throws RoofException {
		owner.truncate(handle, size);
		// Truncation has no value to return, so the task completes with null.
		return null;
	}
	
    final CachedFileIO owner;
	private final int handle;
	private final long size;
}
