/*
 * Receives dynamically discovered entries: it evicts each where possible, feeds its result back
 * into the resolver's non-initial dynamic collection, and always releases one pending count.
 */
package app.lock.rule;

import errors.ElementException;
import messaging.delivery.StateListener;
import store.cache.CacheEntry;

final class ResultListener implements StateListener
{
	ResultListener(DependencyResolver resolver)
	{
		outer = resolver;
	}

	@Override
	public final void onEntry(CacheEntry entry)
	{
		try
		{
			entry.tryEvict(true);
			outer.collectDynamic(entry.getResult(), false);
		} 
		catch (ElementException e)
		{
			try
			{
				outer.dynamicFinder.handleError(e);
			}
			catch (ElementException e2)
			{
				// If the finder rethrows, the original error e is reported, not the rethrown e2.
				outer.onError(e);
			}
		} 
		finally
		{
			// Balances the increment made in collectDynamic, even when collection fails.
			outer.remaining--;
		}
	}

	final DependencyResolver outer;
}
