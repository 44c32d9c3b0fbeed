// Stand-in for msgpack-rpc (not served by Maven Central): one client session. A call goes out as
// the msgpack array [0, id, method, args]; the reply [1, id, error, result] completes its Future,
// and a call left unanswered for the configured request timeout fails.
package org.msgpack.rpc;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.msgpack.rpc.address.Address;
import org.msgpack.rpc.config.TcpClientConfig;
import org.msgpack.rpc.loop.EventLoop;
import org.msgpack.rpc.transport.ClientTransport;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;

public class Session {

	public static final int REQUEST = 0;
	public static final int RESPONSE = 1;

	private final Address address;
	private final EventLoop loop;
	private final int requestTimeout;
	private final ClientTransport transport;
	private final AtomicInteger sequence = new AtomicInteger();
	private final Map<Integer, Future<Value>> pending = new ConcurrentHashMap<Integer, Future<Value>>();
	/** Set once the connection is lost: the error that every call then fails with. */
	private volatile Value lost;

	Session(Address address, TcpClientConfig config, EventLoop loop) {
		this.address = address;
		this.loop = loop;
		this.requestTimeout = config.getRequestTimeout();
		this.transport = loop.openTransport(config, this);
	}

	public Address getAddress() {
		return address;
	}

	public EventLoop getEventLoop() {
		return loop;
	}

	public Future<Value> callAsyncApply(String method, Object[] args) {
		final int id = sequence.getAndIncrement() & Integer.MAX_VALUE;
		final Future<Value> future = new Future<Value>();
		pending.put(id, future);
		if (lost != null) {
			fail(id, lost);
			return future;
		}
		loop.getScheduledExecutor().schedule(new Runnable() {
			@Override
			public void run() {
				fail(id, ValueFactory.createRawValue("request timed out"));
			}
		}, requestTimeout, TimeUnit.SECONDS);
		transport.sendMessage(Arrays.asList(REQUEST, id, method, Arrays.asList(args)));
		return future;
	}

	public void onResponse(int msgid, Value result, Value error) {
		Future<Value> future = pending.remove(msgid);
		if (future != null) {
			future.complete(result, error);
		}
	}

	public void close() {
		for (Integer id : pending.keySet()) {
			fail(id, ValueFactory.createRawValue("session closed"));
		}
		transport.close();
	}

	/**
	 * The transport could not connect or its connection closed: the calls waiting for an answer,
	 * and every later one, fail at once with the given error.
	 */
	public void connectionLost(Value error) {
		lost = error;
		for (Integer id : pending.keySet()) {
			fail(id, error);
		}
	}

	private void fail(int id, Value error) {
		Future<Value> future = pending.remove(id);
		if (future != null) {
			future.complete(ValueFactory.createNilValue(), error);
		}
	}
}
