package futures;

import collections.Lists;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import support.Checks;

final class IndexedFutureListener implements Runnable
{
	
	final CollectedFuture owner;
	
	final int index;
	
	final ListenableFuture future;
	
	IndexedFutureListener
	(
		CollectedFuture owner,
		int index,
		ListenableFuture future
	)
	{
		this.owner = owner;
		this.index = index;
		this.future = future;
	}
	
	@Override
	public final void run() 
	{
		// The values are cleared once the collected future is done.
		List values = this.owner.values;
		
		// Null values means ClearValuesRunnable already ran because the owner completed.
		if (this.owner.isDone() || values == null)
		{
			Checks.checkArgument(
				this.owner.allMustSucceed, 
				"Future was done before all dependencies completed"
			);
			
			return;
		}
				
		// Stays null when the input fails or is cancelled, and that null is what gets stored.
		Object value = null;
		
		try
		{
			// The future has completed, so getting its value does not block
			Checks.checkArgument(future.isDone(), "Tried to set value from future which is not done");
			
			value = FutureValues.getUninterruptibly(this.future);
		}
		catch (CancellationException e)
		{
			// With allMustSucceed false, cancellation is ignored and the slot keeps null.
			if (this.owner.allMustSucceed)
			{
				// Set ourselves as cancelled.
				this.owner.cancel(false);
			}
		}
		catch (ExecutionException e)
		{
			if (this.owner.allMustSucceed)
			{
				// Set ourselves to failed, and propagate the exception
				this.owner.setException(e.getCause());
			}
		}
		catch (RuntimeException e)
		{
			// Other failures are likewise swallowed unless allMustSucceed is set.
			if (this.owner.allMustSucceed)
			{
				this.owner.setException(e);
			}
		}
		catch (Error e)
		{
			// Always propagate errors
			this.owner.setException(e);
		}
		finally
		{
			// Runs on every path so each input is counted exactly once.
			values.set(this.index, value);

			// With three inputs the count goes 3, 2, 1, 0; only the listener reaching 0 sets the
			// result.
			int newRemaining = this.owner.remaining.decrementAndGet();

			Checks.checkArgument(newRemaining >= 0, "Less than 0 remaining futures");
			
			if (newRemaining == 0)
			{
				// All futures are done; publish a copy of the collected values.
				List toClear = this.owner.values;
				
				if (toClear != null)
				{
					// Publishes a copy so the list handed out is not the one later cleared.
					this.owner.set(Lists.newArrayList(toClear));
				}
				else
				{
					Checks.checkState(this.owner.isDone()); // Values were cleared, so the future is already done
				}
			}
				
		}
	}
}
