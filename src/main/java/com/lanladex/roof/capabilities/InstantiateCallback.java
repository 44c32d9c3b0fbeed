/*
 * When the connection future succeeds, creates the interface's JNI class through its no-argument
 * constructor, binds it to the connection, lets the interface initialize it and completes the
 * future with it.
 */
package com.lanladex.roof.capabilities;

import com.lanladex.roof.exception.RoofException;

import futures.SettableFuture;
import futures.Callback;

final class InstantiateCallback implements Callback {
	private final SettableFuture future;
	final JNIInvoker invoker;

	InstantiateCallback(final JNIInvoker invoker, final SettableFuture future) {
		this.invoker = invoker;
		this.future = future;
	}

	@Override
	@SuppressWarnings("unchecked")
	public final void onSuccess(final Object o) {
		final IRpcConnection rpcConnection = (IRpcConnection) o;
		final Class<AbstractInterfaceJNI> implementation = (Class<AbstractInterfaceJNI>) invoker.iface.getJNIClass();
		try {
			final AbstractInterfaceJNI instance = implementation.getConstructor().newInstance();
			instance.initialize(rpcConnection);
			invoker.iface.initializeInstance(instance);
			future.set(instance);
		} catch (final Exception e) {
			JNIInvoker.log.error("instantiate failed " + implementation, e);
			future.setException(new RoofException(e));
		}
	}

	@Override
	public final void onFailure(final Throwable t) {
		future.setException(t);
	}
}
