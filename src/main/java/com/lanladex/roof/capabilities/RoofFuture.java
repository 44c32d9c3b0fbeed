/*
 * Overriding set and setException, which are protected in AbstractFuture, makes them callable from
 * classes in this package such as InvokeCallback.
 */
package com.lanladex.roof.capabilities;

import futures.AbstractFuture;

import java.nio.ByteBuffer;

public class RoofFuture<V> extends AbstractFuture<V> {
	private int callId;
	/**
	 * Filled by internalCallAsyncMethod when a call's last argument is a ByteBuffer.
	 */
	private ByteBuffer preAllocatedReturnBuffer;

	@Override
	public boolean cancel(final boolean mayInterruptIfRunning) {
		return super.cancel(mayInterruptIfRunning);
	}

	@Override
	protected boolean set(V value) {
		return super.set(value);
	}

	@Override
	protected boolean setException(Throwable throwable) {
		return super.setException(throwable);
	}

	final ByteBuffer getPreAllocatedReturnBuffer() {
		return this.preAllocatedReturnBuffer;
	}

	final void setPreAllocatedReturnBuffer(final ByteBuffer preAllocatedReturnBuffer) {
		this.preAllocatedReturnBuffer = preAllocatedReturnBuffer;
	}

	final void setCallId(final int callId) {
		this.callId = callId;
	}
}
