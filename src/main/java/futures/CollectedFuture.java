package futures;

import collections.ImmutableList;
import collections.Lists;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

final class CollectedFuture<V> 
extends AbstractFuture<List<V>> 
{	
	
	CollectedFuture(
		ImmutableList<? extends ListenableFuture<? extends V>> futures,
		Executor listenerExecutor
	)
	{
		super();
		
		this.futures = futures;

		// Capacity only; the list stays empty until init pads it with nulls.
		this.values = Lists.newArrayListWithCapacity(futures.size());

		this.allMustSucceed = false;
	
		// Counts inputs still outstanding; the listener that brings it to zero publishes the
		// result.
		this.remaining = new AtomicInteger(futures.size());

		this.init(listenerExecutor);
	}
	
	private void init(Executor listenerExecutor)
	{
		// Registered first, so both lists are dropped as soon as this future completes.
		addListener(new ClearValuesRunnable(this), FutureExecutors.directExecutor());

		// No input future will ever fire, so an empty input completes at once with an empty list.
		if (this.futures.isEmpty())
		{
			set(Lists.newArrayList(this.values));
		}
		else
		{
			
			for (int i = 0; i < this.futures.size(); i++)
			{
				// Pads to full size so each listener can set its slot by index in any completion
				// order.
				this.values.add(null);
			}
		
			ImmutableList<? extends ListenableFuture<? extends V>> futuresClone = this.futures;
		
			for (int i = 0; i < futuresClone.size(); i++)
			{
				ListenableFuture<? extends V> future = futuresClone.get(i);
			
				// Each listener carries its own index, keeping results in input order.
				future.addListener(
					new IndexedFutureListener(this, i, future),
					listenerExecutor
				);
			}
		
		}
	}
	
		
	/**
	 * The input futures, in the same order as this.values. Cleared once this future is done.
	 */
	ImmutableList<? extends ListenableFuture<? extends V>> futures;
	
	/**
	 * The collected values. Cleared once this future is done.
	 */
	List<V> values;
	
	/**
	 * Whether or not every future needs to complete successfully. It is false here, so failed or
	 * cancelled futures just leave a null value.
	 */
	final boolean allMustSucceed;
	
	final AtomicInteger remaining;

}
