/*
 * Loads a set of keys as one target group under a lock key. A permanently failing target is
 * dropped and remembered instead of failing the group. After loading, replaceTargets swaps each
 * loaded record in its parent entry for a copy rebound to that parent and registers the copy with
 * the transaction context.
 */
package app.lock.rule;

import app.access.ElementKey;
import app.access.KeyPair;
import app.entity2.BaseEntry;
import app.locks.TransactionContext;
import app.queue.Transaction;
import errors.ElementException;
import filefilter.FilterRecord;
import store.cache.CacheEntry;
import store.cache.ElementCache;

import java.util.HashSet;
import java.util.Set;

public final class RemapLock extends TargetGroup
{
	public RemapLock(Transaction trans, ElementCache loader, ElementKey lockId, Set<ElementKey> paths)
	{
		// The set becomes an array, so no key repeats and the base constructor's duplicate
		// assertion holds; order follows set iteration.
		super(trans, loader, lockId, paths.toArray(new ElementKey[paths.size()]));
	}

	@Override
	protected final void onError(ElementException e)
	{
		// A permanent error removes the target from both base arrays and releases its entry, so it
		// never shows up in getTargetGroups. Any other error becomes the stored group error that
		// isComplete throws.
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

	public final void replaceTargets(TransactionContext context) throws ElementException
	{
		for (CacheEntry groupCell : getTargetGroups())
		{
			// Each remaining entry's result is cast to FilterRecord, and its parent is looked up
			// by user and parent key.
			final FilterRecord result = (FilterRecord) groupCell.getResult();
			final BaseEntry source = (BaseEntry) context.getMeta(new KeyPair(result.getUser(), result.getParentKey()));
			final FilterRecord cloned = result.rebind(source);
			source.replaceMember(result, cloned);
			context.addElement(cloned);
		}
	}

	public final boolean isFailed(ElementKey path)
	{
		return failedTargets != null && failedTargets.contains(path);
	}

	private HashSet<ElementKey> failedTargets;
}
