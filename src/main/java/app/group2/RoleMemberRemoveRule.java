/*
 * Plans locks for RemoveRoleMembersTransaction. From the root role it targets each slot child not
 * in memberIds, plus the role's own node key. From a GroupElement it targets the type-73 children,
 * and from a ClearanceList its parent when the list names owner.role. lockState treats most
 * element kinds as targets and locks type-76 elements. While classifying type-72 links, it stores
 * the caller's link in owner.member.
 */
package app.group2;

import app.access.CodeSets;
import app.access.ElementKey;
import app.access2.ClearanceList;
import app.access2.GroupElement;
import app.access2.KeyedChild;
import app.access2.KeyedNode;
import app.entity.Element;
import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

final class RoleMemberRemoveRule extends TargetFinder {
    final RemoveRoleMembersTransaction owner;

    RoleMemberRemoveRule(RemoveRoleMembersTransaction owner) {
        this.owner = owner;
    }

    @Override
    public final Collection<ElementKey> findTargets(Element entry, boolean isRoot) {
        Collection<ElementKey> result = null;
        if (isRoot) {//for role
            final KeyedNode role = (KeyedNode) entry;
            result = new ArrayList<>();
            result.addAll(role.getSlots().childList());
            // removeAll matches with equals, so an id with no child is ignored; children A, B, C
            // minus {B} give A, C plus the role key.
            result.removeAll(Arrays.asList(owner.memberIds));
            result.add(role.getNodeKey());
        } else if (entry instanceof GroupElement) {
            final GroupElement group = (GroupElement) entry;
            result = group.getSlots().childListByKeys(new byte[]{73});
        } else if (entry instanceof ClearanceList) {
            final ClearanceList clearance = (ClearanceList) entry;
            final ElementKey parentKey = clearance.getParentKey();
            if (clearance.findEntry(owner.role) != null) {
                result = Collections.singletonList(parentKey);
            }
        }
        // Stays null for a ClearanceList not naming role and for any other entry type.
        return result;
    }

    @Override
    public final LockState lockState(Element element) {
        final LockState lockState;
        if (element.getOwner().getTypeCode() == 71) {
            lockState = LockState.TARGET;
        } else if (element.getOwner().getTypeCode() == 72) {
            final KeyedChild link = (KeyedChild) element;
            // Every type-72 link is a target; only the one for the root id is also kept as
            // owner.member.
            if (owner.getRootId().equals(link.getMemberId())) {
                owner.member = link;
            }
            lockState = LockState.TARGET;
        } else if (element.getOwner().getTypeCode() == 76) {
            lockState = LockState.LOCK;
        } else if (element.getOwner().getTypeCode() == 73) {
            final ClearanceList clearance = ((ClearanceList) element);
            if (clearance.findEntry(owner.role) != null) {
                lockState = LockState.TARGET;
            } else {
                lockState = LockState.NONE;
            }
        } else if (element.getOwner().matchesType(CodeSets.TARGET_TYPES) || element.getOwner().matchesType((byte) 14)) {
            lockState = LockState.TARGET;
        } else {
            lockState = super.lockState(element);
        }
        return lockState;
    }
}
