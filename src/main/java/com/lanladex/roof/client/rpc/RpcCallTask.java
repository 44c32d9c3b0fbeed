package com.lanladex.roof.client.rpc;

import com.lanladex.roof.exception.ExceptionFactory;
import com.lanladex.roof.exception.NetworkErrorException;
import com.lanladex.roof.exception.RoofException;

import futures.SettableFuture;

import java.nio.ByteBuffer;

import org.msgpack.rpc.Future;
import org.msgpack.type.Value;

/**
 * Completes a call's future from its msgpack-rpc reply: an integer error becomes the exception of
 * that code, any other error a RoofException, and a result is decoded with the method's template.
 * A buffer result is copied into the caller's buffer when that one has room.
 */
final class RpcCallTask implements Runnable {
	final CallMethodCallback callback;
	private final RpcCallInfo method;
	private final Future<Value> reply;
	private final SettableFuture future;
	private final Object[] params;

	RpcCallTask(CallMethodCallback callback, RpcCallInfo method, Future<Value> reply, SettableFuture future,
			Object[] params) {
		this.callback = callback;
		this.method = method;
		this.reply = reply;
		this.future = future;
		this.params = params;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void run() {
		final Value error = reply.getError();
		if (error != null && !error.isNilValue()) {
			final RoofException e = error.isIntegerValue()
					? ExceptionFactory.createFromCode(error.asIntegerValue().getInt())
					: new RoofException(error.toString());
			future.setException(e);
			// A lost connection is the capabilities' to handle: the device no longer looks connected.
			if (e instanceof NetworkErrorException && callback.invoker.capabilities != null) {
				callback.invoker.capabilities.connectionError(e, callback.invoker.connection);
			}
			return;
		}
		try {
			Object result = method.template == null ? null
					: callback.invoker.messagePack.convert(reply.getResult(), method.template);
			if (method.usesBuffer && result != null && params.length > 0
					&& params[params.length - 1] instanceof ByteBuffer) {
				final ByteBuffer target = (ByteBuffer) params[params.length - 1];
				final ByteBuffer data = (ByteBuffer) result;
				if (target.remaining() >= data.remaining()) {
					final int start = target.position();
					target.put(data);
					target.limit(target.position());
					target.position(start);
					result = target;
				}
			}
			future.set(result);
		} catch (Exception e) {
			future.setException(new RoofException(e));
		}
	}
}
