/*
 * Turns interface method calls into asynchronous msgpack-rpc calls. loadMethods builds, per class,
 * a table of RpcCallInfo indexed by each method's @Index value and caches it on the RoofEventLoop.
 * callMethodAsync waits on the instance-index future set up by instantiate; CallMethodCallback
 * then prepends the instance index to the parameters and sends the call. Before instantiate the
 * future holds null, so calls go out with their parameters unchanged. After clearDisposableFuture
 * every later call fails.
 */
package com.lanladex.roof.client.rpc;

import com.lanladex.roof.capabilities.AbstractInterface;
import com.lanladex.roof.capabilities.ICapabilities;
import com.lanladex.roof.capabilities.IDisposable;
import com.lanladex.roof.capabilities.IInvoker;
import com.lanladex.roof.capabilities.IRpcConnection;
import com.lanladex.roof.exception.RoofException;
import com.lanladex.roof.rpc.Capability;
import com.lanladex.roof.rpc.Index;

import futures.ExceptionalFuture;
import futures.Futures;
import futures.ListenableFuture;
import futures.ListeningExecutorService;
import futures.SettableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.msgpack.MessagePack;
import org.msgpack.rpc.Session;
import org.msgpack.template.Template;

@SuppressWarnings("deprecation")
public class MessagePackInvoker implements IInvoker {

	final static Logger log = LoggerFactory.getLogger(MessagePackInvoker.class);

	ArrayList<RpcCallInfo> methods;
	AbstractInterface iface;
	ICapabilities capabilities;
	Session session;
	/** The connection the session belongs to, once instantiated; its errors name it. */
	IRpcConnection connection;
	MessagePack messagePack;

	/**
	 * Starts as an already-completed null, so calls made without instantiate, as by RpcClientStub,
	 * run at once with no instance index.
	 */
	private ListenableFuture<Integer> instanceIndexFuture = Futures.immediateFuture(null);

	public MessagePackInvoker() {
	}

	@Override
	public void callMethodDirect(Object instanceIndex, int methodIndex, Object... params) {
		RpcCallInfo method = this.methods.get(methodIndex);
		// The reply future is not kept, and the parameters are always prepared without the
		// buffer-copy form.
		this.session.callAsyncApply(method.methodName, prepareParameters((Integer) instanceIndex, params, false));
	}

	@Override
	public boolean isAsync() {
		return true;
	}

	@Override
	public void setInterface(AbstractInterface iface) {
		this.iface = iface;

	}

	@Override
	public void setCapabilities(ICapabilities capabilities) {
		this.capabilities = capabilities;
	}

	@Override
	public void setAsyncExecutor(ListeningExecutorService listeningExecutorService) {
		return;
	}

	@Override
	public void instantiate(ExceptionalFuture<IRpcConnection, RoofException> connectFuture) {

		SettableFuture<Integer> future = SettableFuture.create();
		// Replaced before the callback is registered, so calls made from now on queue behind this
		// instantiation.
		this.instanceIndexFuture = future;
		Futures.addCallback(connectFuture, new InterfaceConnectCallback(this, future));

	}

	@Override
	public ExceptionalFuture<? extends IDisposable, RoofException> getDisposableFuture() {

		return Futures.immediateFailedCheckedFuture(new RoofException());
	}

	@Override
	public void clearDisposableFuture() {
		this.instanceIndexFuture = Futures.immediateFailedFuture((Throwable) new RoofException());

	}

	@Override
	public <T> T callMethod(int methodIndex, Object... params) {
		try {
			ExceptionalFuture<T, RoofException> future = callMethodAsync(methodIndex, params);
			// Waits up to 60 seconds; a timeout becomes the library's own TimeoutException.
			return future.checkedGet(60000, TimeUnit.MILLISECONDS);
		} catch (java.util.concurrent.TimeoutException e) {
			throw new com.lanladex.roof.exception.TimeoutException(); // InterruptedException
			// and
			// ExecutionException
			// are
			// impossible
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> ExceptionalFuture<T, RoofException> callMethodAsync(int methodIndex, Object... params) {
		SettableFuture future = SettableFuture.create();
		CallMethodCallback callback = new CallMethodCallback(this, methodIndex, params, future);
		// The call is sent only once the instance index is known. Futures.catching maps failures
		// of the returned future through RoofException.MAPPER.
		Futures.addCallback(this.instanceIndexFuture, callback);
		return Futures.catching(future, RoofException.MAPPER);
	}

	/**
	 * With an index, the index goes into slot 0 ahead of the parameters: [a, b] with index 7
	 * becomes [7, a, b]. In the buffer-copy form the last parameter is left out, so [a, b, buf]
	 * becomes [7, a, b]. Without an index the array is returned as is.
	 */
	final Object[] prepareParameters(Integer instanceIndex, Object[] params, boolean useBufferCopyAsParameter) {
		if (instanceIndex == null) {
			assert (!useBufferCopyAsParameter);
		} else {
			Object[] arr;
			if (useBufferCopyAsParameter) {
				arr = new Object[params.length];
				System.arraycopy(params, 0, arr, 1, params.length - 1);
			} else {
				arr = new Object[params.length + 1];
				System.arraycopy(params, 0, arr, 1, params.length);
			}
			arr[0] = instanceIndex;
			return arr;
		}
		return params;
	}

	@SuppressWarnings("rawtypes")
	final void loadMethods(Class cls, Class iface) {
		// The event loop is the monitor for its interface cache, so invokers sharing this loop
		// build a class's table only once.
		RoofEventLoop el = (RoofEventLoop) session.getEventLoop();
		synchronized (el) {
			methods = (ArrayList<RpcCallInfo>) el.lookupInterface(cls);

			if (methods == null) {
				methods = new ArrayList<RpcCallInfo>(10);
				for (Method method : iface.getMethods()) {
					Index index = method.getAnnotation(Index.class);
					if (index == null)
						continue;

					// With duplicate @Index values, the first method found keeps the slot.
					if (methods.size() > index.value() && methods.get(index.value()) != null)
						continue;

					Capability capability = method.getDeclaringClass().getAnnotation(Capability.class);
					String mName = method.getName();
					if (mName.endsWith("_async")) {
						mName = mName.substring(0, mName.length() - "_async".length());
					}
					// For example, index 3, capability "Files" and method "read_async" give
					// "3:Files.read"; without @Capability on the declaring class the name is
					// "3:read".
					String messagePackMethodName = capability != null ? index.value() + ":" + capability.value() + "." + mName : index.value() + ":" + mName;

					Type returnType = method.getGenericReturnType();
					if (Future.class.isAssignableFrom(method.getReturnType()))
						returnType = ((ParameterizedType) returnType).getActualTypeArguments()[0];

					Template template = returnType == void.class || returnType == Void.class ? null : messagePack.lookup(returnType);

					while (methods.size() <= index.value())
						methods.add(null);
					// usesBuffer is set only for ByteBuffer results declared in
					// @Capability-annotated types.
					methods.set(index.value(), new RpcCallInfo(messagePackMethodName, template, ByteBuffer.class == returnType && capability != null));

				}
				methods.trimToSize();
				el.addInterface(cls, methods);
			}
		}

	}

	final void setSession(Session session) {
		this.session = session;
		// loadMethods needs this MessagePack, so setSession must come first.
		this.messagePack = session.getEventLoop().getMessagePack();
	}

}
