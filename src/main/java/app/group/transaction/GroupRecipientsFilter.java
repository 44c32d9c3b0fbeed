/*
 * Lock stage for GroupTransaction. It first asks for the target group key, and once the group's
 * state element arrives it asks for every member and copies those keys into the transaction's
 * pendingTargets. The stage locks nothing, accepts no target and delivers nothing; its effect is
 * that list, which applyTransition later walks. handleError prunes members that were deleted or
 * never existed, lets connection errors pass without rethrowing, and rethrows anything else.
 */
package app.group.transaction;

import app.access.ElementKey;
import app.entity.Element;
import errors.ConnectionError;
import errors.ElementDeletedException;
import errors.ElementException;
import errors.ElementNeverExistedException;
import app.group.GroupState;
import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;
import java.util.ArrayList;
import java.util.Collection;

final class GroupRecipientsFilter extends TargetFinder
{
	final GroupTransaction	transaction;

	GroupRecipientsFilter(GroupTransaction transaction)
	{
		this.transaction = transaction;
	}

	@Override
	public final Collection<ElementKey> findTargets(Element entry, boolean first)
	{
		Collection<ElementKey> targets = null;

		// on the first lock, we want to iterate the targets
		if (first)
		{
			ArrayList<ElementKey> next = new ArrayList<>();

			// First pass: only groupTarget is requested.
			next.add(transaction.groupTarget);

			targets = next;
		} else if (entry instanceof GroupState)
		{
			GroupState state = (GroupState)entry;

			targets = state.getAllMembers();
			// A copy is stored, so removals in handleError do not change the collection the state
			// returned.
			transaction.pendingTargets = new ArrayList<>(targets);
		}

		return targets;
	}

	@Override
	public final boolean accepts(ElementKey target)
	{
		return false;
	}

	@Override
	public final LockState lockState(Element target)
	{
		return LockState.NONE;
	}

	@Override
	public final void deliver(Element entry)
	{
	}

	@Override
	public final void handleError(ElementException elementException) throws ElementException
	{
		if (!(elementException instanceof ConnectionError))
		{
			// missing members are dropped from the pending targets
			if (elementException instanceof ElementDeletedException)
				transaction.pendingTargets.remove(elementException.getCacheKey());
			else if (elementException instanceof ElementNeverExistedException)
				transaction.pendingTargets.remove(elementException.getCacheKey());
			else
				throw elementException;
		}
	}
}
