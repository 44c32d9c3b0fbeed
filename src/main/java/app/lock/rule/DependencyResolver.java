/*
 * Adds finder-driven expansion and optional dynamic discovery to a static target load. The asserts
 * expect every step on the executor thread. start stores the finders and a completion callback,
 * then loads the static targets. Each loaded target reaches onTarget, which runs the optional
 * SetTargetFinder and every finder, queuing further cache loads and adding one to remaining for
 * each. ResultListener sends dynamically found entries back into collectDynamic. The owner polls
 * isComplete: once every load is back with no stored error, the static and extra entries are
 * merged into groups and the callback runs, and a non-null groups then marks the resolver as
 * finished.
 */
package app.lock.rule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.access.ElementKey;
import app.access.KeyPair;
import app.entity.Element;
import app.fault.FacadeBaseException;
import app.journal.JournaledChildren;
import app.locks.LockRecord;
import app.queue.MetaExecutor;
import app.queue.Transaction;
import errors.ElementAccessException;
import errors.ElementException;
import messaging.delivery.StateListener;
import store.cache.CacheEntry;
import store.cache.ElementCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class DependencyResolver extends TargetGroup
{
	/**
	 * When collectDynamic is false, dynamicFinder stays null, which makes collectDynamic a no-op
	 * and makes getSourceTargets and getResultTargets return null.
	 */
	public DependencyResolver(Transaction trans, ElementCache loader, ElementKey lockId, ElementKey[] paths, boolean collectDynamic)
	{
		super(trans, loader, lockId, paths);
		if (collectDynamic)
		{
			dynamicFinder = new SetTargetFinder();
		}
		extraTargets = new HashSet<>();
	}

	/**
	 * Must run before groups is built and with context set. The finders and callback are stored
	 * before super.start so that onTarget and isComplete find them once loads report back.
	 */
	public final void start(ArrayList<TargetFinder> collector, Action onFinish) throws ElementAccessException
	{
		if (!$assertionsDisabled$ && collector == null)
			throw new AssertionError();
		if (!$assertionsDisabled$ && context == null)
			throw new AssertionError();
		if (!$assertionsDisabled$ && groups != null)
			throw new AssertionError();
		if (!$assertionsDisabled$ && !MetaExecutor.isExecutorThread())
			throw new AssertionError();
		pendingCollectors = collector;
		callback = onFinish;
		super.start(context);
	}

	private void collectTarget(ElementKey target, TargetFinder sender)
	{
		try
		{
			if (!$assertionsDisabled$ && groups != null)
				throw new AssertionError();
			if (!$assertionsDisabled$ && !MetaExecutor.isExecutorThread())
				throw new AssertionError();
			// pickTarget may swap the found key for this resolver's lock key, so the entry is
			// looked up under the returned path paired with the original target.
			final ElementKey targetPath = sender.pickTarget(key, target);
			final CacheEntry entry = loader.getOrCreateEntry(context, new KeyPair(targetPath, target));
			// Counted before startLoad, so the load is already pending in remaining before it can
			// finish.
			remaining++;
			entry.startLoad(loader, sender, new LockAcquireTask(this, sender));
		} 
		catch (ElementAccessException e)
		{
			// Lookup or load-start failures go through onError; in the base group this stores the
			// error, and isComplete then throws it.
			onError(e);
		}
	}
	
	final void collectResults(TargetFinder sender, Collection<ElementKey> collected)
	{
		if (collected != null)
		{
			for (final ElementKey path : collected)
			{
				collectTarget(path, sender);
			}
		}
	}

	/**
	 * Queues each sorted child of a JournaledChildren receiver with a fresh IdleLockStrategy;
	 * other element types add nothing.
	 */
	void processGroup(Element receiver)
	{
		if (!(receiver instanceof JournaledChildren))
			return;
		JournaledChildren g = (JournaledChildren) receiver;
		for (final ElementKey path : g.getSortedChildKeys())
		{
			collectTarget(path, new IdleLockStrategy(this));
		}
	}

	@Override
	protected final synchronized void onTarget(CacheEntry groupCell, Element receiver)
	{
		if (!$assertionsDisabled$ && groups != null)
			throw new AssertionError(this + ", " + groupCell + ", " + receiver + ", " + dynamicFinder + ", " + remaining + ", " + context);
		if (!$assertionsDisabled$ && !MetaExecutor.isExecutorThread())
			throw new AssertionError();
		Collection<ElementKey> dependencies;
		try
		{
			try
			{
				// Dynamic discovery runs before the finders, and an ElementException it throws
				// skips every finder for this receiver.
				collectDynamic(receiver, true);
				for (final TargetFinder collector : pendingCollectors)
				{
					try
					{
						// lets the InterruptedException handler below compile
						if (false)
						{
							throw (InterruptedException) null;
						}
						dependencies = collector.findTargets(receiver, true);
						// processGroup runs inside the loop, so a JournaledChildren receiver's
						// children are queued once per finder: two finders and three children add
						// six to remaining.
						processGroup(receiver);
						collectResults(collector, dependencies);
					}
					catch (ElementException e)
					{
						// A finder may absorb its own error; if handleError rethrows, the outer
						// catch below passes it to onError.
						collector.handleError(e);
					}
					catch (InterruptedException e2)
					{
						Thread.currentThread().interrupt();
					}
				}
			} 
			catch (FacadeBaseException e)
			{
				// Kept unwrapped, so isComplete rethrows this exact exception.
				error = e;
			}
			catch (ElementException e)
			{
				onError(e);
			}
		}
		catch (AssertionError e4)
		{
			// Assertion and runtime failures fail the whole transaction rather than only this
			// group's error state.
			context.fail(e4);
		} 
		catch (RuntimeException e3)
		{
			context.fail(e3);
		}
	}

	/**
	 * Each found target is paired with the lock key itself, unlike collectTarget, and is loaded
	 * with listener, so its result comes back here with initial false.
	 */
	final void collectDynamic(Element group, boolean initial) throws ElementException
	{
		if (!$assertionsDisabled$ && groups != null)
			throw new AssertionError();
		if (!$assertionsDisabled$ && !MetaExecutor.isExecutorThread())
			throw new AssertionError();
		final SetTargetFinder collector = dynamicFinder;
		if (collector == null)
			return;
		try
		{
			// lets the InterruptedException handler below compile
			if (false)
			{
				throw (InterruptedException) null;
			}
			final Collection<ElementKey> targets = collector.findTargets(group, initial);
			if (targets != null)
			{
				for (final ElementKey path : targets)
				{
					// Counted before the load starts; ResultListener subtracts it again when the
					// entry arrives.
					remaining++;
					loader.getOrCreateEntry(context, new KeyPair(key, path)).startLoad(loader, null, listener);
				}
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public final synchronized boolean isComplete() throws FacadeBaseException
	{
		boolean completed = true;
		if (!$assertionsDisabled$ && !MetaExecutor.isExecutorThread())
			throw new AssertionError();
		if (!$assertionsDisabled$ && context.isFailed())
			throw new AssertionError();
		// A null groups means collection is still open. When super.isComplete sees no error and
		// nothing pending, groups are built before the callback runs, so later calls take the
		// branch below. Callback is cleared in finally, so it runs at most once even if it throws,
		// and its ElementAccessException is wrapped in a FacadeBaseException.
		if (groups == null)
		{
			if (super.isComplete())
			{
				try
				{
					buildTargetGroups();
					callback.run();
				}
				catch (ElementAccessException e)
				{
					throw new FacadeBaseException(e);
				}
				finally
				{
					callback = null;
				}
			}
			else
			{
				completed = false;
			}
		}
		else if (!$assertionsDisabled$ && remaining != 0)
		{
			throw new AssertionError();
		}
		return completed;
	}

	public final Set<ElementKey> getSourceTargets()
	{
		return dynamicFinder == null ? null : dynamicFinder.getSourceTargets();
	}

	public final Set<ElementKey> getResultTargets()
	{
		return dynamicFinder == null ? null : dynamicFinder.getResultTargets();
	}

	/**
	 * The element keys of the entries that dynamic discovery marked as targets.
	 */
	public final ElementKey[] getExtraTargets()
	{
		// Key order follows HashSet iteration, not discovery order.
		final ElementKey[] keys = new ElementKey[extraTargets.size()];
		int i = 0;
		for (final CacheEntry extra : extraTargets)
		{
			keys[i++] = extra.getKey().getElement();
		}
		return keys;
	}

	public final HashMap<ElementKey, LockRecord> getResults()
	{
		return results;
	}

	@Override
	public final CacheEntry[] getTargetGroups()
	{
		return groups;
	}

	private void buildTargetGroups()
	{
		if (!$assertionsDisabled$ && groups != null)
		{
			throw new AssertionError();
		}
		// Static entries keep their positions at the front and the extras follow. With static [A,
		// B] and extras {B, C}, B is logged and removed from extras, giving [A, B, C].
		CacheEntry[] targetGroups = super.getTargetGroups();
		for (final CacheEntry target : targetGroups)
		{
			if (extraTargets.remove(target))
			{	// a target found both statically and dynamically is logged and kept only once
				LOG.info("Duplicate target: {}", target);
			}
		}
		final CacheEntry[] allGroups = new CacheEntry[targetGroups.length + extraTargets.size()];
		System.arraycopy(targetGroups, 0, allGroups, 0, targetGroups.length);
		int pos = targetGroups.length;
		for (final CacheEntry extra : extraTargets)
		{
			allGroups[pos] = extra;
			pos++;
		}
		{
			// Assertion-only checks: keys are unique, and each entry is still the one the cache
			// holds for its key.
			HashSet<KeyPair> used = new HashSet<>();
			for (final CacheEntry group : allGroups)
			{
				boolean success = used.add(group.getKey());
				if (!$assertionsDisabled$ && !success)
				{
					throw new AssertionError(group.getKey());
				}
			}
		}
		for (final CacheEntry target : allGroups)
		{
			if (!$assertionsDisabled$ && loader.peekEntry(target.getKey()) != target)
			{
				throw new AssertionError(target + "\tBox: " + loader.peekEntry(target.getKey()));
			}
		}
		// Assigned last, so a failed assertion above leaves groups null.
		groups = allGroups;
	}

	private final StateListener listener = new ResultListener(this);
	SetTargetFinder dynamicFinder;
	/**
	 * Null until buildTargetGroups runs; most methods assert it is still null.
	 */
	CacheEntry[] groups;
	HashSet<CacheEntry> extraTargets;
	private ArrayList<TargetFinder> pendingCollectors;
	private Action callback;
	private static final Logger LOG = LoggerFactory.getLogger(DependencyResolver.class);
	/**
	 * Mirrors the JVM assertion switch; the explicit checks in this class run only when assertions
	 * are enabled.
	 */
	static final boolean $assertionsDisabled$ = !DependencyResolver.class.desiredAssertionStatus();
}
