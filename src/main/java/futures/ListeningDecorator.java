package futures;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;

import support.Checks;

/**
 * Runs tasks on the given executor service and hands out futures that listeners can be added to.
 */
public class ListeningDecorator extends AbstractExecutorService implements ListeningExecutorService {
	private final ExecutorService delegate;

	public ListeningDecorator(ExecutorService delegate) {
		this.delegate = Checks.checkNotNull(delegate);
	}

	@Override
	protected final <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
		return ListenableFutureTask.create(runnable, value);
	}

	@Override
	protected final <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
		return ListenableFutureTask.create(callable);
	}

	@Override
	public ListenableFuture<?> submit(Runnable task) {
		return (ListenableFuture<?>) super.submit(task);
	}

	@Override
	public <T> ListenableFuture<T> submit(Callable<T> task) {
		return (ListenableFuture<T>) super.submit(task);
	}

	@Override
	public final void execute(Runnable command) {
		delegate.execute(command);
	}

	@Override
	public final void shutdown() {
		delegate.shutdown();
	}

	@Override
	public final List<Runnable> shutdownNow() {
		return delegate.shutdownNow();
	}

	@Override
	public final boolean isShutdown() {
		return delegate.isShutdown();
	}

	@Override
	public final boolean isTerminated() {
		return delegate.isTerminated();
	}

	@Override
	public final boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		return delegate.awaitTermination(timeout, unit);
	}
}
