/*
 * Collects the members of a BaseEntry, or the references of a FriendCategory, as lock targets
 * while leaving out keys held in an exclusion set. Missing or deleted targets are ignored, and no
 * lock state is taken.
 */
package app.policy;

import app.entity.Element;

import app.access.ElementKey;

import app.entity2.BaseEntry;

import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;

import security.clearance.FriendCategory;

import errors.ElementDeletedException;
import errors.ElementException;
import errors.ElementNeverExistedException;

import java.util.Collection;
import java.util.HashSet;

public final class ExcludingSelector extends TargetFinder {
    /**
     * removeExcluded returns this same set rather than a copy, so changes a caller makes to it
     * affect later findTargets calls.
     */
    private HashSet<ElementKey> excluded;

    public ExcludingSelector() {
        this.excluded = new HashSet<>();
    }

    @Override
    public final Collection<ElementKey> findTargets(final Element element, final boolean b) {
        Collection<ElementKey> collectMembers = null;
        // When FIRST_KEY is in the set nothing is collected and null is returned; FriendCategory
        // references are read only when the flag is false, and any other element also gives null.
        if (!this.excluded.contains(ElementKey.FIRST_KEY)) {
            if (element instanceof BaseEntry) {
                collectMembers = ((BaseEntry)element).collectMembers(this.excluded);
            }
            else if (!b && element instanceof FriendCategory) {
                collectMembers = ((FriendCategory)element).collectRefs(this.excluded);
            }
        }
        return collectMembers;
    }

    @Override
    public final void handleError(final ElementException ex) throws ElementException {
        if (ex instanceof ElementDeletedException || ex instanceof ElementNeverExistedException) {
            return;
        }
        throw ex;
    }

    @Override
    public final LockState lockState(final Element element) {
        return LockState.NONE;
    }

    public final HashSet<ElementKey> removeExcluded(final ElementKey elementKey) {
        this.excluded.remove(elementKey);
        return this.excluded;
    }
}
