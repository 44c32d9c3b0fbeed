/*
 * Static factories and helpers for ListenableFuture: already-completed futures holding a value,
 * null or a failure, checked-exception wrappers built through MappedCheckedFuture, list
 * aggregation through CollectedFuture, and callback registration through ListenerCallRunnable.
 * allAsList and the two-argument addCallback run their listeners on
 * FutureExecutors.directExecutor().
 */
package futures;

import collections.ClassCache;
import collections.ImmutableList;
import java.lang.reflect.Constructor;
import java.util.List;
import java.util.concurrent.Executor;
import support.Checks;
import support.Transformer;

public final class Futures 
{

	/***
	 * 
	 * @param future The future to be failure-mapped, not null
	 * @param mapper The failure mapper function, not null
	 */
	public static <V, X extends Exception> ExceptionalFuture<V, X> catching(
		ListenableFuture<V> future, Transformer<Exception, X> mapper
	)
	{
		return new MappedCheckedFuture<V, X>(Checks.checkNotNull(future), mapper);
	}

	/***
	 * 
	 * @return A future with a value of NULL
	 */
	public static <V> ListenableFuture<V> immediateVoidFuture() 
	{
		SettableFuture<V> future = SettableFuture.create();

		future.set(null);

		return future;
	}

	public static <V, X extends Exception> ExceptionalFuture<V, X> immediateFuture(
		V value
	) {
		SettableFuture<V> future = SettableFuture.create();

		future.set(value);

		// ImpossibleFunction throws AssertionError if it is ever applied, so the returned future
		// assumes no exception will need mapping; the wrapped future already holds the value.
		return catching(future, new ImpossibleFunction());
	}

	public static <V> ListenableFuture<V> immediateFailedFuture(
		Throwable throwable
	)
	{
		Checks.checkNotNull(throwable);

		SettableFuture<V> future = SettableFuture.create();

		future.setException(throwable);

		return future;
	}

	public static <V, X extends Exception> ExceptionalFuture<V, X> immediateFailedCheckedFuture(
		X exception
	)
	{
		Checks.checkNotNull(exception);

		// The checked exception is stored as the future's failure, and FailureFunction maps any
		// exception back to this same instance.
		return catching(immediateFailedFuture(exception), new FailureFunction(exception));
	}

	public static <V> ListenableFuture<List<V>> allAsList(
		Iterable<? extends ListenableFuture<? extends V>> futures
	) 
	{
		ImmutableList<? extends ListenableFuture<? extends V>> all = ImmutableList.copyOf(futures);

		// Because allMustSucceed is false in CollectedFuture, a failed or cancelled input leaves
		// null at its index instead of failing the whole list; an empty input completes at once
		// with an empty list.
		return new CollectedFuture<V>(all, FutureExecutors.directExecutor());
	}

	public static <V> void addCallback(
		ListenableFuture<V> future, Callback<? super V> callback
	)
	{
		addCallback(future, callback, FutureExecutors.directExecutor());
	}

	public static <V> void addCallback(
		ListenableFuture<V> future, 
		Callback<? super V> callback, 
		Executor executor
	)
	{
		Checks.checkNotNull(callback);

		future.addListener(new ListenerCallRunnable(future, callback), executor);
	}

	private static final FutureFunction<ListenableFuture<Object>, Object> nullFunction =
		new NullFutureFunction();

	
	private static final ClassCache<Constructor<?>> stringConstructor = ClassCache
		.newBuilder()
		.filter(
			new StringParamConstructorFilter()
		)
		.build();
	

}
