/*
 * Wraps a destroy request for one handle and mode as a Callable, so it can run later against the
 * owning CachedFileIO.
 */
package com.lanladex.roof.fileio.cache;

import com.lanladex.roof.exception.RoofException;

import java.util.concurrent.Callable;

final class DestroyTask implements Callable<Object> {
    
	DestroyTask(final CachedFileIO owner, final int handle, final int mode) {
		this.owner = owner;
		this.handle = handle;
		this.mode = mode;
	}
	
    @Override
    public final Object call() throws RoofException {
    	// Returns the owner's destroy result unchanged.
    	return owner.destroy(handle, mode);
    }
    
    final CachedFileIO owner;
	private final int handle;
	private final int mode;
}
