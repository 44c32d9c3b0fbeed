/*
 * Captures the arguments of one read so it can run later as a Callable, which passes them
 * unchanged to the owning CachedFileIO's read.
 */
package com.lanladex.roof.fileio.cache;

import com.lanladex.roof.exception.RoofException;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

final class ReadTask implements Callable<Object> {
    
	ReadTask(final CachedFileIO owner, final int handle, final long position, final int offset, final int length, final ByteBuffer buffer) {
		this.owner = owner;
		this.handle = handle;
		this.position = position;
		this.offset = offset;
		this.length = length;
		this.buffer = buffer;
	}
	
    @Override
    public final Object call() throws RoofException {
    	// The owner's read result is returned as is, and any RoofException it throws reaches
    	// whoever runs call.
    	return owner.read(handle, position, offset, length, buffer);
    }
    
    final CachedFileIO owner;
	private final int handle;
	private final long position;
	private final int offset;
	private final int length;
    private final ByteBuffer buffer;
}
