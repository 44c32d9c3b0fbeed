/*
 * Finds extra lock targets for a CompositeTransaction, reading its lockedNode, room and
 * includeChildren; it acts only when the session is enabled and the element belongs to lockedNode,
 * and it tolerates deleted elements.
 */
package transaction;

import app.access.ElementKey;
import app.access.KeyedEntry;
import app.entity.Element;
import errors.ElementDeletedException;
import errors.ElementException;
import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;
import clearance2.GroupRoom;
import security.clearance.FriendCategory;

import java.util.ArrayList;
import java.util.Collection;

final class ParentDependencyCollector extends TargetFinder {

    final CompositeTransaction outer;

    ParentDependencyCollector(CompositeTransaction outer) {
        super();
        this.outer = outer;
    }

    @Override
    public final Collection findTargets(Element element, boolean ownTargets) {
        if (outer.getSession().isEnabled() && element.getOwner().equals(outer.lockedNode)) {
            GroupRoom clonedRoom = outer.room.cloneRoom();
            // Targets are the keys of the roles the session's own key has in a cloned room, plus
            // the room's user and slot (byte) 10 entry when includeChildren is set.
            ArrayList<ElementKey> targets = new ArrayList<>();
            KeyedEntry[] roles = clonedRoom.getRoles(outer.getSession().selfKey());
            for (KeyedEntry role : roles) {
                targets.add(role.getKey());
            }
            if (outer.includeChildren) {
                targets.add(clonedRoom.getUser());
                targets.add(clonedRoom.getSlots().getSlot((byte) 10));
            }
            return targets;
        }
        // null means no targets, for elements of other owners or a disabled session.
        return null;
    }

    @Override
    public final void handleError(ElementException exception) throws ElementException {
        if (!(exception instanceof ElementDeletedException)) {
            throw exception;
        }
    }

    @Override
    public final LockState lockState(Element element) {
        // Owners of type 11 or 10 are targets outright; any other element is cast to
        // FriendCategory and is a target when it holds a key for lockedNode.
        boolean isTarget = element.getOwner().matchesAnyType((byte) 11, (byte) 10) || ((FriendCategory) element).keyFor(outer.lockedNode) != null;
        return isTarget ? LockState.TARGET : super.lockState(element);
    }
}
