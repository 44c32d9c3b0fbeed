/*
 * Lock-finding stage that returns a list of pending keys once, then collects link-type slot values
 * from found elements whose key is in that list. On the first loaded call while active, it
 * deactivates itself, strips ROOT_KEY entries from the pending list and returns that list as new
 * targets. Later calls add the element's link slots to collected when its owner is pending.
 * Deleted and never-existing elements are ignored, and every element it sees is locked as a
 * target.
 */
package app.transaction3;

import app.access.CodeSets;
import app.access.ElementKey;
import app.entity.Element;
import app.entity2.BaseEntry;
import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;
import errors.ElementDeletedException;
import errors.ElementException;
import errors.ElementNeverExistedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class PendingPostingsStep extends TargetFinder {
    ArrayList<ElementKey> collected;
    private ArrayList<ElementKey> pending;
    private boolean active;

    @Override
    public final Collection<ElementKey> findTargets(Element element, boolean loaded) {
        if (loaded && this.active) {
            this.active = false;
            // Removing from the end keeps the earlier indices valid during the scan. The identity
            // check removes only the ROOT_KEY instance itself, so [A, ROOT, B, ROOT] becomes [A,
            // B].
            for (int i=this.pending.size() - 1; i>=0; i--) {
                if (this.pending.get(i) == ElementKey.ROOT_KEY)
                    this.pending.remove(i);
            }
            return this.pending;
        }
        // Runs whenever the first branch does not, including on later loaded calls. It returns
        // null, so no further targets are added here.
        if (this.pending.contains(element.getOwner())) {
            List<ElementKey> links = ((BaseEntry)element).getSlots().valuesOf(CodeSets.LINK_TYPES);
            if (!links.isEmpty())
                this.collected.addAll(links);
        }
        return null;
    }

    @Override
    public final void handleError(ElementException t) throws ElementException {
        if (t instanceof ElementDeletedException)
            return;
        else if (t instanceof ElementNeverExistedException)
            return;
        throw t;
    }

    @Override
    public final LockState lockState(Element e) {
        return LockState.TARGET;
    }
}
