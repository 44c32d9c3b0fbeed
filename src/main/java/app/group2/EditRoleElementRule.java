/*
 * Plans which elements a role rename must visit and records what it finds on the owning
 * EditRoleElementTransaction. findTargets says which child keys to follow from each kind of entry.
 * lockState inspects each visited element whose owner has type code 72 or 71 and reports it as
 * NONE, so these are only inspected. It stores the matching type-72 link in owner.member and the
 * owner of a type-71 child whose name equals owner.roleElement in owner.blockingId.
 * applyTransition later reads both fields.
 */
package app.group2;

import app.access.ElementKey;
import app.access2.FolderElement;
import app.access2.GroupElement;
import app.access2.KeyedChild;
import app.access2.KeyedNode;
import app.entity.Element;
import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;
import java.util.Collection;
import java.util.Collections;

final class EditRoleElementRule extends TargetFinder {
    final EditRoleElementTransaction owner;

    EditRoleElementRule(EditRoleElementTransaction owner) {
        this.owner = owner;
    }

    @Override
    public final Collection<ElementKey> findTargets(Element entry, boolean isRoot) {
        final Collection<ElementKey> result;
        if (entry instanceof KeyedNode) {//for role
            KeyedNode role = (KeyedNode) entry;
            // From a KeyedNode only the slot children under key 72 are followed; a FolderElement
            // yields one key and a type-76 group its children under key 71.
            result = role.getSlots().childListByKeys(new byte[]{72});
        } else if (entry.getElementType() == 14) {
            FolderElement folder = (FolderElement) entry;
            result = Collections.singletonList(folder.hasCryptoKey());
        } else if (entry.getElementType() == 76) {
            GroupElement group = (GroupElement) entry;
            result = group.getSlots().childListByKeys(new byte[]{71});
        } else {
            // Any other entry type gives null rather than an empty collection.
            result = null;
        }
        return result;
    }

    @Override
    public final LockState lockState(Element element) {
        final LockState lockState;
        if (element.getOwner().getTypeCode() == 72) {
            ElementKey subject = ((KeyedChild) element).getMemberId();
            // Both tests must pass: a link for the root id under a node key other than targetId is
            // ignored.
            if (owner.getRootId().equals(subject) && ((KeyedChild) element).getNodeKey().equals(owner.targetId)) {
                owner.member = (KeyedChild) element;
            }
            lockState = LockState.NONE;
        } else if (element.getOwner().getTypeCode() == 71) {
            if (((KeyedNode) element).getName().equals(owner.roleElement)) {
                owner.blockingId = element.getOwner();
            }
            lockState = LockState.NONE;
        } else lockState = super.lockState(element);
        return lockState;
    }
}
