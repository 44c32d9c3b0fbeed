/*
 * An IOException whose expiry can be queried. isExpired is true once the exception is marked, once
 * its own deadline on the sys.Time nanosecond clock has passed, or once a DeadlineException cause
 * is expired. The deadline is fixed at construction.
 */
package rpc.errors;

import sys.Time;

/** 
 * IO exception that counts as expired once it is marked so or its deadline has passed
 */
public final class DeadlineException extends ChainedIOException {
	private boolean expired = false;
	private long deadline;

	@Override
	public final ChainedIOException rewrap() {
		// The new exception wraps this one, so its isExpired also follows this one, even though it
		// has a fresh deadline.
		return new DeadlineException(this);
	}

	public DeadlineException(String message, Throwable cause) {
		super(message, cause);
		long now = Time.nanoTime();
		// 2000000000 ns is 2 s, used when the cause is a ShortDeadlineException. Otherwise
		// 30000000000 ns (30 s) is used.
		this.deadline = now + (cause instanceof ShortDeadlineException? 2000000000L : 30000000000L);  
	}
	
	public DeadlineException(Throwable cause) {
		this(null, cause);
	}
	
	public DeadlineException(String message) {
		this(message, null);
	}
	
	/**
	 * Sets the flag on this exception and on each DeadlineException down the cause chain. It stops
	 * at the first cause of another type.
	 */
	public final void markExpired() {
		DeadlineException e = this;
		while (true) {
			e.expired = true;
			if (e.getCause() instanceof DeadlineException) {
				e = (DeadlineException) e.getCause();
			} else {
				break;
			}
		}
	}
	
	public final boolean isExpired() {
		return expired ? true : Time.nanoTime() > deadline ? true : getCause() instanceof DeadlineException && ((DeadlineException)getCause()).isExpired();
	}
	
	@Override
	public final String getMessage() {
		String msg = super.getMessage();
		if ((msg == null) && (getCause() != null)) {
			msg = getCause().getMessage();
		}
		return msg;
	}
}
