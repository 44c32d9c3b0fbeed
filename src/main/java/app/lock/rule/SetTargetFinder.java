/*
 * Finder for dynamic discovery. It collects only from non-initial JournaledChildren or
 * SortedChangeIndex elements, or from any element encrypted for its own session. For each element
 * it asks the element for a single key, handing over the two target sets it keeps for the
 * resolver. Business groups are deferred by the base walk and resolved the same way when the
 * pending count drops to zero.
 */
package app.lock.rule;

import app.access.ElementKey;
import app.entity.Element;
import app.entity2.FileNode;
import app.journal.JournaledChildren;
import app.journal.SortedChangeIndex;
import errors.ElementException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import lombok.SneakyThrows;

public class SetTargetFinder extends TargetCollector
{
	private final HashSet<ElementKey> sourceTargets;
	private final HashSet<ElementKey> resultTargets;

	/**
	 * reset gives the inherited counter and pending lists their initial state.
	 */
	public SetTargetFinder()
	{
		sourceTargets = new HashSet<>();
		resultTargets = new HashSet<>();
		reset();
	}

	@Override
	@SneakyThrows(InterruptedException.class)
	public final Collection<ElementKey> findTargets(Element element, boolean initial) throws ElementException
	{
		// Parsed as (!initial && (JournaledChildren || SortedChangeIndex)) || encrypted. An
		// initial call therefore collects only from encrypted elements, and a null result means
		// nothing to load. SneakyThrows lets the InterruptedException declared by collect pass
		// through undeclared.
		return !initial && (element instanceof JournaledChildren || element instanceof SortedChangeIndex) || element.isEncryptedFor(element.getSessionContext())
		       ? collect(element, null) : null;
	}

	@Override
	protected final Collection<ElementKey> collectFromTarget(FileNode target, byte[] aes) throws ElementException
	{
		// Slot children are not expanded; only the element's own key lookup counts.
		return collectOther(target);
	}

	@Override
	protected final Collection<ElementKey> collectPending(byte[] aes) throws ElementException
	{
		Collection<ElementKey> results = new ArrayList<>();
		// Deferred business groups are resolved through their own key lookup, and collected groups
		// are discarded without expanding their children.
		for (FileNode pnd : deferred)
		{
			results.addAll(collectOther(pnd));
		}
		deferred.clear();
		groups.clear();
		return results;
	}

	@Override
	protected final Collection<ElementKey> collectFromGroup(JournaledChildren group, byte[] aes) throws ElementException
	{
		// An empty group flushes the pending work only when no counted children are outstanding.
		return count == 0 ? collectPending(aes) : null;
	}

	@Override
	public final Collection<ElementKey> collectOther(Element group) throws ElementException
	{
		// Both target sets are passed to the element's own lookup; a null key yields an empty
		// collection.
		ElementKey key = group.findKey(group.getSessionContext(), sourceTargets, resultTargets);
		return key != null ? Collections.singleton(key) : Collections.emptyList();
	}

	public final HashSet<ElementKey> getResultTargets()
	{
		return resultTargets;
	}

	public final HashSet<ElementKey> getSourceTargets()
	{
		return sourceTargets;
	}

	/**
	 * This method is implemented to override super behavior, but it should never be called.
	 */
	@Override
	public final LockState lockState(Element receiver)
	{
		if (!$assertionsDisabled$)
		{
			throw new AssertionError("This is not a regular target finder and must not be used as such.");
		}
		return null;
	}

	static final boolean $assertionsDisabled$ = !SetTargetFinder.class.desiredAssertionStatus();
}
