package com.lanladex.roof.fileio.cache;

import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.fileio.exceptions.EndOfFileException;

import futures.Callback;
import futures.ExceptionalFuture;
import futures.Futures;

import java.nio.ByteBuffer;

import sys.Time;

/**
 * A callback which tracks the expiry of a cached asynchronous read and updates it
 * when the read completes.
 */
final class CacheExpiryCallback implements Callback {

    /**
     * Create an instance and register the callback on the given future.
     * 
     * @param future
     *            future that will return the bytes
     */
    public CacheExpiryCallback(final ExceptionalFuture<ByteBuffer, RoofException> future) {
        this.future = future;
        // Sixty seconds while the read is in flight. It is set before registering, so a callback
        // from an already completed future is not overwritten.
        this.expiresAt = Time.millis() + 60000L;
        Futures.addCallback(future, this);
    }
    
	@Override
	public final void onSuccess(final Object result) {
		// A completed read stays valid for five seconds.
		expiresAt = Time.millis() + 5000L;
	}

	@Override
	public final void onFailure(final Throwable failure) {
		// don't cache errors
		if (failure instanceof EndOfFileException) {
			expiresAt = Time.millis() + 5000L;
		} else {
			// Zero makes the entry expired at once for any current time.
			expiresAt = 0L;
		}
	}
	
	ExceptionalFuture<ByteBuffer, RoofException> future;
	int failures = 0;
	long expiresAt;
}
