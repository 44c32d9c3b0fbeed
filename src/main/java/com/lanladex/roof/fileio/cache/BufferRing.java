package com.lanladex.roof.fileio.cache;

/**
 * Hands out slots round robin; size 3 gives slots 0, 1, 2, 0. Size must be at least 1, since a
 * zero-length array fails on the first acquire.
 */
final class BufferRing {
	
    /**
     * Create a ring of the given size.
     * 
     * @param size
     *            ring size
     */
    BufferRing(final int size) {
        this.next = 0;
		this.size = size;
        this.buffers = new PooledBuffer[size];
    }

    final PooledBuffer acquire() {
		final PooledBuffer result;
		synchronized (buffers) {
			PooledBuffer existing = buffers[next];
			if (existing == null) {
				result = new PooledBuffer();
			} else {
				// Reusing a slot detaches the previous holder, whose getBuffer then returns null.
				result = existing.detach(); 
            }
			buffers[next] = result;
			next = (next + 1) % size;
		}
        return result;
    }
    
    /** Index of the next slot to hand out. */
    private int next;
    private int size;
    /** Available buffers. */
	private PooledBuffer[] buffers;
}
