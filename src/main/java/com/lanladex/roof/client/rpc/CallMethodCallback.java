/*
 * Sends one queued RPC once the interface instance is known. MessagePackInvoker.callMethodAsync
 * registers this callback on its instance-index future: success issues the msgpack call, and
 * failure fails the caller's future. The reply is completed into that future by an RpcCallTask
 * attached to the msgpack future.
 */
package com.lanladex.roof.client.rpc;

import futures.Callback;
import futures.SettableFuture;

import java.util.Arrays;

import org.msgpack.rpc.Future;
import org.msgpack.type.Value;

final class CallMethodCallback implements Callback {
	final MessagePackInvoker invoker;
	private final int methodIndex;
	private final Object[] params;
	private final SettableFuture future;

	CallMethodCallback(MessagePackInvoker invoker, int methodIndex, Object[] params, SettableFuture future) {
		this.invoker = invoker;
		this.methodIndex = methodIndex;
		this.params = params;
		this.future = future;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void onSuccess(Object result) {
		// Null when the invoker was never instantiated, as for RpcClientStub; prepareParameters
		// then sends params unchanged.
		Integer instanceIndex = (Integer) result;
		RpcCallInfo method = this.invoker.methods.get(this.methodIndex);
		if (MessagePackInvoker.log.isDebugEnabled())
			MessagePackInvoker.log.debug("{}: calling {} {}", new Object[] { invoker.session.getAddress().getSocketAddress(), method.methodName, Arrays.toString(params) });
		Future<Value> msgPackFuture = this.invoker.session.callAsyncApply(method.methodName, this.invoker.prepareParameters(instanceIndex, this.params, method.usesBuffer));
		msgPackFuture.attachCallback(new RpcCallTask(this, method, msgPackFuture, future, this.params));
	}

	@Override
	public final void onFailure(Throwable ex) {
		// A failed instantiation, or the failed future left by clearDisposableFuture, fails each
		// call queued behind it.
		this.future.setException(ex);
	}

}
