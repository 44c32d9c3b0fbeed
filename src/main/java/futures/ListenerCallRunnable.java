/*
 * Listener that addCallback attaches to a future: when run, it reads the future's result without
 * interruption and passes it to the Callback's onSuccess, or passes the failure cause to
 * onFailure.
 */
package futures;

import java.util.concurrent.ExecutionException;

final class ListenerCallRunnable implements Runnable
{
	
	final ListenableFuture future;
	
	final Callback listener;
	
	ListenerCallRunnable
	(
		ListenableFuture future,
		Callback listener
	)
	{
		this.future = future;
		this.listener = listener;
	}
	
	@Override
	public final void run()
	{
		try
		{
			Object result = FutureValues.getUninterruptibly(this.future);
			
			this.listener.onSuccess(result);
		}
		catch (ExecutionException e)
		{
			this.listener.onFailure(e.getCause());
		}
		catch (RuntimeException x)
		{
			this.listener.onFailure(x);
		} 
		catch (Error e)
		{
			this.listener.onFailure(e);
		}
	}
	
}
