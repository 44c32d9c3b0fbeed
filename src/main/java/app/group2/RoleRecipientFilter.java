/*
 * Picks targets for CreateGroupCommand and records its creatorMember and groupId. A group yields
 * its children under key byte 71, its record and the command's memberId. An all-members group
 * yields its children under key byte 72. A keyed node whose root key equals groupInfo sets groupId
 * and yields nothing. lockState returns NONE for type codes 72 and 71 and for owners where
 * isType11 holds.
 */
package app.group2;

import app.access.ElementKey;
import app.access2.AllMembersGroup;
import app.access2.GroupElement;
import app.access2.KeyedChild;
import app.access2.KeyedNode;
import app.entity.Element;
import app.entity2.BaseEntry;
import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class RoleRecipientFilter extends TargetFinder {
	RoleRecipientFilter(CreateGroupCommand owner) {
		this.owner = owner;
	}

	final CreateGroupCommand owner;

	@Override
	public Collection<ElementKey> findTargets(Element e, boolean includeAll) {
		if (e instanceof GroupElement) {
			List<ElementKey> k = new ArrayList<ElementKey>();
			GroupElement group = (GroupElement) e;
			k.addAll(group.getSlots().childListByKeys(new byte[] { 71 }));
			k.add(group.fetchRecord());
			k.add(owner.memberId);
			return k;
		} else if (e instanceof AllMembersGroup) {
			BaseEntry group = (BaseEntry) e;
			return group.getSlots().childListByKeys(new byte[] { 72 });
		} else if (e instanceof KeyedNode) {
			// Keyed nodes only set groupId. Every path except the first two returns null.
			if (owner.groupInfo.equals(((KeyedNode) e).getRootKey()))
				owner.groupId = e.getOwner();
		}
		return null;
	}

	@Override
	public LockState lockState(Element e) {
		// Type-72 children are never locked. The one whose getMemberId equals the root id is kept as
		// the creator member.
		if (e.getOwner().getTypeCode() == 72) {
			if (owner.getRootId().equals(((KeyedChild) e).getMemberId()))
				owner.creatorMember = (KeyedChild) e;
			return LockState.NONE;
		} else if (e.getOwner().isType11())
			return LockState.NONE;
		else if (e.getOwner().getTypeCode() == 71)
			return LockState.NONE;
		return super.lockState(e);
	}
}
