// Stand-in for msgpack-rpc (not served by Maven Central): the pending result of one call.
package org.msgpack.rpc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.msgpack.type.Value;

public class Future<V> implements java.util.concurrent.Future<V> {

	private Value result;
	private Value error;
	private boolean done;
	private List<Runnable> callbacks = new ArrayList<Runnable>();

	/**
	 * Runs the callback once the call completes; at once if it already has.
	 */
	public void attachCallback(Runnable callback) {
		synchronized (this) {
			if (!done) {
				callbacks.add(callback);
				return;
			}
		}
		callback.run();
	}

	void complete(Value result, Value error) {
		List<Runnable> toRun;
		synchronized (this) {
			if (done) {
				return;
			}
			this.result = result;
			this.error = error;
			done = true;
			toRun = callbacks;
			callbacks = null;
			notifyAll();
		}
		for (Runnable r : toRun) {
			r.run();
		}
	}

	public synchronized Value getResult() {
		return result;
	}

	/**
	 * Nil or null when the call succeeded.
	 */
	public synchronized Value getError() {
		return error;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return false;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public synchronized boolean isDone() {
		return done;
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized V get() throws InterruptedException, ExecutionException {
		while (!done) {
			wait();
		}
		return value();
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized V get(long timeout, TimeUnit unit)
			throws InterruptedException, ExecutionException, TimeoutException {
		long end = System.nanoTime() + unit.toNanos(timeout);
		while (!done) {
			long left = end - System.nanoTime();
			if (left <= 0) {
				throw new TimeoutException();
			}
			TimeUnit.NANOSECONDS.timedWait(this, left);
		}
		return value();
	}

	@SuppressWarnings("unchecked")
	private V value() throws ExecutionException {
		if (error != null && !error.isNilValue()) {
			throw new ExecutionException(new RuntimeException(error.toString()));
		}
		return (V) result;
	}
}
