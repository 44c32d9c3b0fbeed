package com.lanladex.roof.fileio.cache;

import sys.Time;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A buffer for use from a pool.
 *
 */
class PooledBuffer {

    PooledBuffer() {
    	// One direct buffer the size of a block, AbstractCache.maxReadSize bytes.
    	this(ByteBuffer.allocateDirect((int) AbstractCache.maxReadSize));
    }
    
	private PooledBuffer(ByteBuffer buffer) {
		assert(buffer != null);
        expiresAt = Time.millis() + 5000L;
        this.lock = new ReentrantLock();
        this.buffer = buffer;
	}

	/**
	 * @return true while the buffer has not yet expired.
	 */
	final boolean isExpired() {
		return Time.millis() < expiresAt;
	}
	
	/**
	 * Detaches the byte buffer from this instance.
	 * @return a new PooledBuffer instance owning the detached byte buffer.
	 */
	final PooledBuffer detach() {
		// Waits for any holder of the lock, so a reader keeps its buffer until it unlocks.
		// Afterwards getBuffer here returns null, and the new instance starts a fresh five-second
		// expiry.
		lock.lock();
		final ByteBuffer bb = buffer;
		buffer = null;
		lock.unlock();
		return new PooledBuffer(bb);
	}

	/**
     * Lock the buffer to read it.
     */
	public final void lock() {
        lock.lock();
	}

	/**
     * @return Get the buffer to use. 
     */
	public final ByteBuffer getBuffer() {
		// Callers must hold the lock; the result is null once detached.
		assert lock.isHeldByCurrentThread();
        return buffer;
	}

	/**
     * Unlock the buffer.
     */
	public final void unlock() {
        lock.unlock();
	}
	
	/** Timestamp upon expiry. */
	private final long expiresAt;
    /** Lock to ensure buffer is atomically validated. */
	private ReentrantLock lock;
	/** Buffer to use. */
	private ByteBuffer buffer;
}
