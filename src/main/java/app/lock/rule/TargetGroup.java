/*
 * Loads a fixed list of target entries through the cache under one lock key and tracks them as
 * they arrive. start creates and starts one entry per target with this group as listener. onEntry
 * hands each result to onTarget and counts remaining down. isComplete is polled to see whether
 * every load is back, and throws the first-stored or last-set error. Subclasses extend onTarget
 * and onError and add to remaining for extra loads.
 */
package app.lock.rule;

import app.access.ElementKey;
import app.access.KeyPair;
import app.entity.Element;
import app.fault.FacadeBaseException;
import app.locks.LockRecord;
import app.queue.Transaction;
import errors.ElementAccessException;
import errors.ElementException;
import messaging.delivery.StateListener;
import store.cache.CacheEntry;
import store.cache.ElementCache;
import sys.ArrayUtils;

import java.util.HashMap;

public class TargetGroup implements StateListener
{
	public TargetGroup(Transaction trans, ElementCache loader, ElementKey lockId, ElementKey[] paths)
	{
		// Pairwise duplicate check, run only with assertions enabled; equals is skipped entirely
		// when they are off.
		for (int i = 0; i < paths.length; i++)
		{
			for (int j = 0; j < paths.length; j++)
			{
				if (i != j && !$assertionsOff && paths[i].equals(paths[j]))
					throw new AssertionError();
			}
		}
		this.context = trans;
		this.targets = paths;
		this.loader = loader;
		this.key = lockId;
		results = new HashMap<>();
		// Starts at the target count; subclasses raise it for each extra load they queue.
		remaining = targets.length;
	}

	final void recordLock(LockRecord result)
	{
		// A second record under the same key replaces the first silently if equal; an unequal one
		// sets a conflict error naming both.
		final LockRecord conflict = results.put(result.key, result);
		if (conflict != null && !conflict.equals(result))
		{
			error = new FacadeBaseException(result + ", " + conflict);
		}
	}

	public final void start(Transaction txn) throws ElementAccessException
	{
		targetGroups = new CacheEntry[targets.length];
		for (int left = targets.length; left > 0; left--)
		{
			final int index = targets.length - left;
			targetGroups[index] = loader.getOrCreateEntry(txn, new KeyPair(key, targets[index]));
			// Passing this as listener makes each finished load arrive in onEntry.
			targetGroups[index].startLoad(loader, null, this);
		}
	}

	@Override
	public final void onEntry(CacheEntry entry)
	{
		try
		{
			entry.tryEvict(true);
			// After an error, later entries are still evicted and counted but no longer processed.
			if (error == null)
			{
				try
				{
					onTarget(entry, entry.getResult());
				}
				catch (ElementException e)
				{
					onError(e);
				}
			}
		}
		finally
		{
			// In finally so that even a runtime failure in onTarget still counts the entry down.
			remaining--;
		}
	}

	protected void onTarget(CacheEntry box, Element target)
	{
	}

	protected void onError(ElementException e)
	{
		error = new FacadeBaseException(e);
	}

	protected final void setError(FacadeBaseException error)
	{
		this.error = error;
	}

	public synchronized boolean isComplete() throws FacadeBaseException
	{
		// A stored error takes precedence over completion and is thrown on every call.
		if (error != null)
		{
			throw error;
		}
		return remaining == 0;
	}

	public CacheEntry[] getTargetGroups()
	{
		return targetGroups;
	}

	public final ElementKey getKey()
	{
		return key;
	}

	public final ElementKey[] getTargets()
	{
		return targets;
	}

	/**
	 * Needs start to have run and path to be present. The entry at the same index is released
	 * before both arrays shrink in step; remaining is not changed here.
	 */
	public final void removeTarget(ElementKey path)
	{
		int index = ArrayUtils.indexOfElement(targets, path);
		targets = ArrayUtils.removeAt(targets, index, new ElementKey[targets.length - 1]);
		targetGroups[index].removeOwner(context, null, null);
		targetGroups = ArrayUtils.removeAt(targetGroups, index, new CacheEntry[targets.length]);
	}

	protected Transaction context;
	final ElementKey key;
	private ElementKey targets[];
	protected HashMap<ElementKey, LockRecord> results;
	private CacheEntry[] targetGroups;
	protected ElementCache loader;
	protected int remaining;
	FacadeBaseException error;
	private static final boolean $assertionsOff = !TargetGroup.class.desiredAssertionStatus();
}
