package futures;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Wraps a listenable future; its checked getters turn each failure into X through mapException.
 */
public abstract class AbstractCheckedFuture<V, X extends Exception> implements ExceptionalFuture<V, X> {
	protected final ListenableFuture<V> delegate;

	protected AbstractCheckedFuture(ListenableFuture<V> delegate) {
		this.delegate = delegate;
	}

	/** Maps an InterruptedException, CancellationException or ExecutionException to X. */
	protected abstract X mapException(Exception e);

	@Override
	public V checkedGet() throws X {
		try {
			return get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw mapException(e);
		} catch (CancellationException e) {
			throw mapException(e);
		} catch (ExecutionException e) {
			throw mapException(e);
		}
	}

	@Override
	public V checkedGet(long timeout, TimeUnit unit) throws TimeoutException, X {
		try {
			return get(timeout, unit);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw mapException(e);
		} catch (CancellationException e) {
			throw mapException(e);
		} catch (ExecutionException e) {
			throw mapException(e);
		}
	}

	@Override
	public void addListener(Runnable listener, Executor executor) {
		delegate.addListener(listener, executor);
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return delegate.cancel(mayInterruptIfRunning);
	}

	@Override
	public boolean isCancelled() {
		return delegate.isCancelled();
	}

	@Override
	public boolean isDone() {
		return delegate.isDone();
	}

	@Override
	public V get() throws InterruptedException, ExecutionException {
		return delegate.get();
	}

	@Override
	public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return delegate.get(timeout, unit);
	}
}
