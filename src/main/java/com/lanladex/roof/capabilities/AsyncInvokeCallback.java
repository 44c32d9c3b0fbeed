package com.lanladex.roof.capabilities;

import com.lanladex.roof.exception.RoofException;

import futures.af_2;
import futures.l_2;

import java.lang.reflect.Method;
import java.util.concurrent.TimeoutException;

final class AsyncInvokeCallback implements l_2 {
	final JNIInvoker invoker;
	private final af_2 future;
	private final Method method;
	private final Object[] args;

	AsyncInvokeCallback(final JNIInvoker invoker, final af_2 future, final Method method, final Object[] args) {
		this.invoker = invoker;
		this.future = future;
		this.method = method;
		this.args = args;
	}

	@Override
	public final void a(Object instance) {
		try {
			Object result = invoker.internalCallMethod(method, args);
			future.set(result);
		} catch (final RoofException exc) {
			future.setException(exc);
		} catch (final TimeoutException exc) {
			// Converted like in callMethod, so the future fails with a RoofException subtype.
			future.setException(new com.lanladex.roof.exception.TimeoutException());
		}
	}

	@Override
	public final void a(Throwable t) {
		future.setException(t);
	}
}
