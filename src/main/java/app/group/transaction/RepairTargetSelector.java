/*
 * Supplies the lock target for a group repair step: for the source element it takes the last page
 * of the store of the role found under the owning transaction's groupId, and for an entry page it
 * takes that page's previous page. Either result goes into a one-element list.
 */
package app.group.transaction;

import app.access.ElementKey;
import app.entity.Element;
import app.group.EntryPage;
import app.group.GroupElement;
import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;

import java.util.ArrayList;
import java.util.Collection;

final class RepairTargetSelector extends TargetFinder {

	final GroupRepairTransaction owner;

	RepairTargetSelector(GroupRepairTransaction owner) {
		this.owner = owner;
	}

	@Override
	public final Collection<ElementKey> findTargets(Element group, boolean isSource) {
		ElementKey pageId;
		if (isSource)
			pageId = ((GroupElement)group).getGroupRoles().getRole(owner.groupId).getStore().getLastPage();
		else
			pageId = ((EntryPage)group).getPrevPage();
		ArrayList<ElementKey> targets;
		if (pageId != null) {
			targets = new ArrayList<ElementKey>(1);
			targets.add(pageId);
		} else
			targets = null;
		// When no page exists, this returns null rather than an empty list.
		return targets;
	}

	@Override
	public final app.lock.rule.LockState lockState(Element otherEntry) {
		return LockState.TARGET;
	}
}
