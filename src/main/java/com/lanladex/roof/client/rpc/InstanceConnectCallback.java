/*
 * Finishes connecting an interface once the server returns its instance index. It initializes the
 * instance on the interface, then completes the invoker's instance-index future, which releases
 * the queued calls. Any failure fails that future and reports a connection error that names the
 * connection.
 */
package com.lanladex.roof.client.rpc;

import com.lanladex.roof.exception.RoofException;

import futures.Callback;
import futures.SettableFuture;

final class InstanceConnectCallback implements Callback {
	final InterfaceConnectCallback parent;
	private final SettableFuture future;
	private final MessagePackConnection connection;

	InstanceConnectCallback(InterfaceConnectCallback parent, SettableFuture future, MessagePackConnection connection) {
		this.parent = parent;
		this.future = future;
		this.connection = connection;
	}

	@Override
	public final void onSuccess(Object result) {
		Integer instanceIndex = (Integer) result;
		try {
			assert (instanceIndex != null);
			this.parent.invoker.iface.initializeInstance(instanceIndex);
			// Set only after initializeInstance returns, so queued calls start only once the
			// instance is initialized.
			this.future.set(instanceIndex);
		} catch (RoofException ex) {
			this.future.setException(ex);
			this.parent.invoker.capabilities.connectionError(ex, this.connection);
		}

	}

	@Override
	public final void onFailure(Throwable ex) {
		this.future.setException(ex);
		this.parent.invoker.capabilities.connectionError(new RoofException(ex), this.connection);
	}

}
