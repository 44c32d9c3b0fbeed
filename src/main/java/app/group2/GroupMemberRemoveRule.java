/*
 * Plans locks for removing group members and collects, on the owning
 * RemoveGroupMembersTransaction, what applyTransition needs. findTargets follows four kinds of
 * entry: the root's slot children plus its own key, every child of a KeyedNode, a GroupElement's
 * type-71 and type-73 children, and the parent of a ClearanceList that names groupId or a removed
 * member. lockState classifies each element by its owner's type code and, as a side effect, fills
 * member, removedMembers and remainingRoles. ClearanceList checks read removedMembers, so they
 * only see members that earlier lockState calls recorded.
 */
package app.group2;

import app.access.ElementKey;
import app.access2.AllMembersGroup;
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

final class GroupMemberRemoveRule extends TargetFinder {
    final RemoveGroupMembersTransaction owner;

    GroupMemberRemoveRule(RemoveGroupMembersTransaction owner) {
        this.owner = owner;
    }

    @Override
    public final Collection<ElementKey> findTargets(Element entry, boolean isRoot) {
        final Collection<ElementKey> result;
        if (isRoot) {
            final AllMembersGroup allMembers = (AllMembersGroup) entry;
            result = new ArrayList<>(allMembers.getSlots().childList());//copy
            // The root's own node key is appended to the copied child list so the root itself is
            // returned too.
            result.add(allMembers.getNodeKey());
        } else if (entry instanceof KeyedNode) {
            final KeyedNode clearance = (KeyedNode) entry;
            result = clearance.getSlots().childList();
        } else if (entry instanceof GroupElement) {
            final GroupElement group = (GroupElement) entry;
            result = group.getSlots().childListByKeys((byte) 71, (byte) 73);
        } else if (entry instanceof ClearanceList) {
            final ClearanceList clearance = (ClearanceList) entry;
            final ElementKey parentKey = clearance.getParentKey();
            // A list that names the group leads to its parent; otherwise the first removed member
            // it names does.
            if (clearance.findEntry(owner.groupId) != null) {
                result = Collections.singletonList(parentKey);
            } else {
                for (KeyedChild keyedChild : owner.removedMembers) {
                    if (clearance.findEntry(keyedChild.getOwner()) != null) {
                        result = Collections.singletonList(parentKey);
                        return result;
                    }
                }
                // Null when the list names neither the group nor any removed member.
                result = null;
            }
        } else {
            result = null;
        }
        return result;
    }

    @Override
    public final LockState lockState(Element element) {
        final LockState lockState;
        if (element.getOwner().getTypeCode() == 71) {
            // Children whose owner has type code 71 are always locked.
            lockState = LockState.LOCK;
        } else if (element.getOwner().getTypeCode() == 72) {
            final KeyedChild clearance = (KeyedChild) element;
            // Under a type-70 node key, the root id's link becomes owner.member. Links for ids in
            // memberIds are recorded as removed and locked, and all other links are only targets.
            if (clearance.getNodeKey().matchesType((byte) 70)) {
                if (owner.getRootId().equals(clearance.getMemberId())) {
                    owner.member = clearance;
                }
                if (containsId(owner.memberIds, clearance.getMemberId())) {
                    owner.removedMembers.add(clearance);
                    lockState = LockState.LOCK;
                } else {
                    lockState = LockState.TARGET;
                }
            } else if (containsId(owner.memberIds, clearance.getMemberId())) {
                owner.remainingRoles.add(clearance.getNodeKey());
                lockState = LockState.LOCK;
            } else {
                lockState = LockState.NONE;
            }
        } else if (element.getOwner().getTypeCode() == 73) {
            final ClearanceList clearance = ((ClearanceList) element);
            // Same rule as findTargets: TARGET when the list names groupId or any member removed
            // so far, otherwise NONE.
            if (clearance.findEntry(owner.groupId) != null) {
                lockState = LockState.TARGET;
            } else {
                for (KeyedChild keyedChild : owner.removedMembers) {
                    if (clearance.findEntry(keyedChild.getOwner()) != null) {
                        lockState = LockState.TARGET;
                        return lockState;
                    }
                }
                lockState = LockState.NONE;
            }
        } else if (element.getOwner().getTypeCode() == 76) {
            // Type-76 elements are always targets.
            lockState = LockState.TARGET;
        } else {
            lockState = super.lockState(element);
        }
        return lockState;
    }

    /**
     * Linear scan with equals; false for an empty array, and memberIds must be non-null.
     */
    private static boolean containsId(final ElementKey[] memberIds, final ElementKey soughtId) {
        boolean result = false;
        for (ElementKey memberId : memberIds) {
            if (memberId.equals(soughtId)) {
                result = true;
                break;
            }
        }
        return result;
    }
}
