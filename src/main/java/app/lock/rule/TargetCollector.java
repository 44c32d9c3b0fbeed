/*
 * Walks element trees step by step and returns the keys to load next, keeping state across calls.
 * A business FileNode is deferred and its pending node returned. Another FileNode yields its slot
 * children. A non-empty JournaledChildren adds its child count to count and is remembered. Each
 * SortedChangeIndex counts one down, and at zero the remembered groups are expanded at once. reset
 * must run before the first collect.
 */
package app.lock.rule;

import app.access.ElementKey;
import app.collections.ChainedCollection;
import app.entity.Element;
import app.entity2.FileNode;
import app.journal.JournaledChildren;
import app.journal.SortedChangeIndex;
import errors.ElementException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public abstract class TargetCollector extends TargetFinder
{
	/**
	 * Children announced by remembered groups that have not yet come back as SortedChangeIndex
	 * elements.
	 */
	protected int count;

	protected Collection<FileNode> deferred;

	protected Collection<JournaledChildren> groups;

	protected final void reset()
	{
		count = 0;
		groups = new ArrayList<>();
		deferred = new ArrayList<>();
	}

	protected final Collection<ElementKey> collect(Element group, byte[] aesKey) throws ElementException, InterruptedException
	{
		if (group instanceof FileNode)
		{
			FileNode target = (FileNode) group;
			if (target.isBusinessGroup())
			{
				ElementKey pnd = target.getPendingNode();
				deferred.add(target);
				return Collections.singleton(pnd);
			}
			else
			{
				return collectFromTarget(target, aesKey);
			}
		}
		else if (group instanceof JournaledChildren)
		{
			JournaledChildren jgroup = (JournaledChildren) group;
			Collection<ElementKey> keys = jgroup.getSortedChildKeys();
			// An empty group is expanded immediately instead of waiting on the counter.
			if (keys.size() == 0)
			{
				return collectFromGroup(jgroup, aesKey);
			}
			count += keys.size();
			groups.add(jgroup);
			return keys;
		}
		else if (group instanceof SortedChangeIndex)
		{
			// Example: a group with three children sets count to 3; the third SortedChangeIndex
			// brings it to 0 and triggers collectPending. Other element types do not decrement
			// count.
			if (--count == 0)
			{
				return collectPending(aesKey);
			}
			else
			{
				return collectOther(group);
			}
		}
		else
		{
			return collectOther(group);
		}
	}

	protected Collection<ElementKey> collectFromTarget(FileNode target, byte[] aesKey) throws ElementException
	{
		return target.getSlots().childListByKeys(aesKey);
	}

	protected Collection<ElementKey> collectFromGroup(JournaledChildren group, byte[] aesKey) throws ElementException
	{
		return group.childKeys(true, aesKey, group.getSessionContext());
	}

	protected Collection<ElementKey> collectPending(byte[] aesKey) throws ElementException
	{
		// Keys from every remembered group are chained into one result; both lists are then
		// cleared, but count is left as it is.
		ChainedCollection<ElementKey> results = new ChainedCollection<>();
		for (JournaledChildren group : groups)
		{
			results.addAll(collectFromGroup(group, aesKey));
		}
		groups.clear();
		deferred.clear();
		return results;
	}

	protected Collection<ElementKey> collectOther(Element group) throws ElementException
	{
		return Collections.emptyList();
	}
}
