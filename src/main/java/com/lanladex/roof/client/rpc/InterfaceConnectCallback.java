/*
 * Second step of MessagePackInvoker.instantiate. Once the connection future resolves, it binds the
 * invoker to that connection's session and builds the method table if needed. It then asks the
 * server to instantiate the capability named by the interface's @Capability annotation and hands
 * the result to InstanceConnectCallback.
 */
package com.lanladex.roof.client.rpc;

import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.rpc.Capability;

import futures.Callback;
import futures.Futures;
import futures.ListenableFuture;
import futures.SettableFuture;

final class InterfaceConnectCallback implements Callback {
	final MessagePackInvoker invoker;
	private final SettableFuture future;

	InterfaceConnectCallback(MessagePackInvoker invoker, SettableFuture future) {
		this.invoker = invoker;
		this.future = future;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void onSuccess(Object result) {
		MessagePackConnection connection = (MessagePackConnection) result;
		// The session must be set before loadMethods, which reads its event loop and MessagePack.
		this.invoker.setSession(connection.getSession());
		this.invoker.connection = connection;

		if (this.invoker.methods == null) {
			this.invoker.loadMethods(this.invoker.iface.getClass(), this.invoker.iface.getInterfaceClass());
		}

		ListenableFuture<Integer> rpcFuture = connection.instantiate(this.invoker.iface.getInterfaceClass().getAnnotation(Capability.class).value());
		Futures.addCallback(rpcFuture, new InstanceConnectCallback(this, this.future, connection));
	}

	@Override
	public final void onFailure(Throwable ex) {
		this.future.setException(ex);
		// No connection object exists on this path, so the error is reported without one.
		this.invoker.capabilities.connectionError(new RoofException(ex));
	}

}
