/*
 * Defers writing a buffer at a file position for one handle, as a Callable that calls the owning
 * CachedFileIO's write.
 */
package com.lanladex.roof.fileio.cache;

import com.lanladex.roof.exception.RoofException;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

final class WriteTask implements Callable<Object> {
    
	WriteTask(final CachedFileIO owner, final int handle, final long position, final ByteBuffer buffer) {
		this.owner = owner;
		this.handle = handle;
		this.position = position;
		this.buffer = buffer;
	}
	
    @Override
    public final Object call() throws RoofException {
    	owner.write(handle, position, buffer);
    	// Writing has no result, so call returns null once the write returns without throwing.
    	return null;
    }
    
    final CachedFileIO owner;
	private final int handle;
	private final long position;
    private final ByteBuffer buffer;
}
