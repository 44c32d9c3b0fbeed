/*
 * Runs a blocking native call once the native instance future succeeds, and completes the given
 * future with that call's result or error.
 */
package com.lanladex.roof.capabilities;

import com.lanladex.roof.exception.RoofException;

import futures.SettableFuture;
import futures.Callback;

import java.lang.reflect.Method;
import java.util.concurrent.TimeoutException;

final class AsyncInvokeCallback implements Callback {
	final JNIInvoker invoker;
	private final SettableFuture future;
	private final Method method;
	private final Object[] args;

	AsyncInvokeCallback(final JNIInvoker invoker, final SettableFuture future, final Method method, final Object[] args) {
		this.invoker = invoker;
		this.future = future;
		this.method = method;
		this.args = args;
	}

	@Override
	public final void onSuccess(Object instance) {
		try {
			// The delivered instance is ignored; internalCallMethod reads the instance future
			// itself, holds the capabilities lock and retries connection errors for up to three
			// attempts.
			Object result = invoker.internalCallMethod(method, args);
			future.set(result);
		} catch (final RoofException exc) {
			future.setException(exc);
		} catch (final TimeoutException exc) {
			// This timeout comes from waiting longer than 60000 ms for the native instance and is
			// mapped to the roof TimeoutException.
			future.setException(new com.lanladex.roof.exception.TimeoutException());
		}
	}

	@Override
	public final void onFailure(Throwable t) {
		future.setException(t);
	}
}
