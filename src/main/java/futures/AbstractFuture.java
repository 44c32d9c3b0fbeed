package futures;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future completed once by set, setException or cancel; listeners run on completion.
 */
public abstract class AbstractFuture<V> implements ListenableFuture<V> {
	private static final int RUNNING = 0;
	private static final int COMPLETED = 1;
	private static final int CANCELLED = 2;

	private final ExecutionList listeners = new ExecutionList();
	private int state = RUNNING;
	private V value;
	private Throwable exception;

	protected AbstractFuture() {
	}

	@Override
	public V get() throws InterruptedException, ExecutionException {
		synchronized (this) {
			while (state == RUNNING) {
				wait();
			}
			return valueLocked();
		}
	}

	@Override
	public V get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException, ExecutionException {
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		synchronized (this) {
			while (state == RUNNING) {
				long left = deadline - System.nanoTime();
				if (left <= 0) {
					throw new TimeoutException("Timeout waiting for " + this);
				}
				TimeUnit.NANOSECONDS.timedWait(this, left);
			}
			return valueLocked();
		}
	}

	private V valueLocked() throws ExecutionException {
		if (state == CANCELLED) {
			throw new CancellationException("Task was cancelled.");
		}
		if (exception != null) {
			throw new ExecutionException(exception);
		}
		return value;
	}

	@Override
	public synchronized boolean isDone() {
		return state != RUNNING;
	}

	@Override
	public synchronized boolean isCancelled() {
		return state == CANCELLED;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		if (!complete(CANCELLED, null, null)) {
			return false;
		}
		if (mayInterruptIfRunning) {
			interruptTask();
		}
		return true;
	}

	/** Called by cancel(true) once the future is cancelled. */
	protected void interruptTask() {
	}

	@Override
	public void addListener(Runnable listener, Executor executor) {
		listeners.add(listener, executor);
	}

	protected boolean set(V value) {
		return complete(COMPLETED, value, null);
	}

	protected boolean setException(Throwable throwable) {
		if (throwable == null) {
			throw new NullPointerException();
		}
		boolean result = complete(COMPLETED, null, throwable);
		if (throwable instanceof Error) {
			throw (Error) throwable;
		}
		return result;
	}

	private boolean complete(int newState, V newValue, Throwable newException) {
		synchronized (this) {
			if (state != RUNNING) {
				return false;
			}
			state = newState;
			value = newValue;
			exception = newException;
			notifyAll();
		}
		listeners.execute();
		return true;
	}
}
