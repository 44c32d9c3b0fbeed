/*
 * Target group under a lock key whose permanently failing targets are dropped and remembered
 * instead of failing the group, plus a helper that prepares loaded elements for a transaction
 * context.
 */
package app.lock.rule;

import app.access.ElementKey;
import app.entity.Element;
import app.locks.TransactionContext;
import app.queue.Transaction;
import errors.ElementException;
import store.cache.ElementCache;

import java.util.HashSet;
import java.util.Set;

public final class TargetLock extends TargetGroup
{
	public TargetLock(Transaction trans, ElementCache loader, ElementKey lockId, Set<ElementKey> paths)
	{
		super(trans, loader, lockId, paths.toArray(new ElementKey[paths.size()]));
	}

	@Override
	protected final void onError(ElementException e)
	{
		// Permanent errors shrink the target list and record the key; others become the group
		// error thrown by isComplete.
		if (e.isPermanent())
		{
			super.removeTarget(e.getCacheKey());
			if (failedTargets == null)
			{
				failedTargets = new HashSet<>();
			}
			failedTargets.add(e.getCacheKey());
		}
		else
		{
			super.onError(e);
		}
	}

	public final boolean isFailed(ElementKey path)
	{
		return failedTargets != null && failedTargets.contains(path);
	}

	/**
	 * Prepares only the first count elements, so count must not exceed the array length; later
	 * slots are ignored.
	 */
	public static void executeAll(Element[] targetElements, int count, TransactionContext txnContext) throws ElementException
	{
		for (int i = 0; i < count; i++)
		{
			targetElements[i].prepareFor(txnContext);
		}
	}

	private HashSet<ElementKey> failedTargets;
}
