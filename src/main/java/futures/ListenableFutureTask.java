/*
 * FutureTask that also implements ListenableFuture: listeners are stored in an ExecutionList and
 * run when FutureTask calls done(), which it does on completion, failure or cancellation.
 * Instances come only from the static create methods.
 */
package futures;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

public final class ListenableFutureTask<V> 
extends FutureTask<V> 
implements ListenableFuture<V>
{
	
	private final ExecutionList listeners;
	
	/**
	 * Runnable form: the task completes with the given result once the runnable returns.
	 */
	private ListenableFutureTask(Runnable runnable, V result)
	{
		super(runnable, result);
		
		this.listeners = new ExecutionList();
	}

	private ListenableFutureTask(Callable<V> callable)
	{
		super(callable);
		
		this.listeners = new ExecutionList();
	}
	
	public static <V> ListenableFutureTask<V> create(Callable<V> callable)
	{
		return new ListenableFutureTask<V>(callable);
	}
	
	public static <V> ListenableFutureTask<V> create(Runnable runnable, V result)
	{
		return new ListenableFutureTask<V>(runnable, result);
	}
	
	@Override
	public final void addListener(Runnable listener, Executor executor)
	{
		this.listeners.add(listener, executor);
	}
	
	@Override 
	protected final void done()
	{
		this.listeners.execute();
	}

}
