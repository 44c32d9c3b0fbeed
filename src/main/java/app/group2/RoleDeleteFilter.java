/*
 * Picks lock targets for RoleDeleteCommand and fills in its roleMembers and roleEntry. With
 * includeAll set, a group yields its children under key byte 73 plus member. A keyed node yields
 * its slot children and stores them, with member appended, into roleMembers. A clearance list that
 * holds member yields its getFolder key. lockState locks every element whose owner has type code
 * 72, and keeps as roleEntry the one matching the root id and member.
 */
package app.group2;

import app.access.ElementKey;
import app.access2.ClearanceList;
import app.access2.GroupElement;
import app.access2.KeyedChild;
import app.access2.KeyedNode;
import app.entity.Element;
import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

final class RoleDeleteFilter extends TargetFinder {
	RoleDeleteFilter(RoleDeleteCommand owner) {
		this.owner = owner;
	}

	final RoleDeleteCommand owner;

	@Override
	public Collection<ElementKey> findTargets(Element e, boolean includeAll) {
		Collection<ElementKey> keys = null;
		if (includeAll && e instanceof GroupElement) {
			keys = new ArrayList<ElementKey>();
			GroupElement group = (GroupElement) e;
			keys.addAll(group.getSlots().childListByKeys(new byte[] { 73 }));
			keys.add(owner.member);
		} else if (e instanceof KeyedNode) {
			KeyedNode key = (KeyedNode) e;
			ArrayList<ElementKey> k0 = new ArrayList<ElementKey>();
			k0.addAll(key.getSlots().childList());
			// the collected keys followed by the deleted member key
			owner.roleMembers = new ElementKey[k0.size() + 1];
			// Example: with three children the array has length four, so toArray fills indices 0
			// to 2 in place and index 3 then receives member.
			owner.roleMembers = k0.toArray(owner.roleMembers);
			owner.roleMembers[owner.roleMembers.length - 1] = owner.member;
			// The returned targets leave out member, unlike roleMembers.
			keys = k0;
		} else if (e instanceof ClearanceList) {
			ClearanceList clearances = (ClearanceList) e;
			// Only a list holding the member contributes its getFolder key.
			if (clearances.findEntry(owner.member) != null)
				keys = Collections.singleton(clearances.getFolder());
		}
		return keys;
	}

	@Override
	public LockState lockState(Element e) {
		if (e.getOwner().getTypeCode() == 72) {
			if (owner.getRootId().equals(((KeyedChild) e).getMemberId()) && e.getNodeKey().equals(owner.member))
				owner.roleEntry = (KeyedChild) e;
			return LockState.LOCK;
		} else if (e.getOwner().getTypeCode() == 73)
			return ((ClearanceList) e).findEntry(owner.member) != null ? LockState.TARGET : LockState.NONE;
		return super.lockState(e);
	}
}
