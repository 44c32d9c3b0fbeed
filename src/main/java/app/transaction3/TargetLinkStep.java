/*
 * Stage for PostItemsTransaction that, once a post group has loaded, stores the group's owner key
 * in the transaction's existing field and requests that key as the next target. A deletion error
 * for exactly that key clears existing instead of failing, and any other error propagates. Every
 * element it sees is locked as a target.
 */
package app.transaction3;

import app.access.ElementKey;
import app.entity.Element;
import app.entity2.PostGroup;
import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;
import errors.ElementDeletedException;
import errors.ElementException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class TargetLinkStep extends TargetFinder {
    final PostItemsTransaction owner;

    TargetLinkStep(PostItemsTransaction owner) {
        this.owner = owner;
    }

    @Override
    public final Collection<ElementKey> findTargets(Element e, boolean done) {
        // Calls made before the element has loaded yield no targets.
        if (!done) {
            return null;
        }
        PostGroup pg = (PostGroup) e;
        this.owner.existing = pg.getOwnerKey();
        // A null owner key leaves existing null and adds no target.
        if (this.owner.existing != null) {
            List<ElementKey> rv = new ArrayList<ElementKey>();
            rv.add(this.owner.existing);
            return rv;
        }
        return null;
    }

    @Override
    public final void handleError(ElementException t) throws ElementException {
        if (t instanceof ElementDeletedException && t.getCacheKey().equals(this.owner.existing)) {
            this.owner.existing = null;
            return;
        }
        throw t;
    }

    @Override
    public final LockState lockState(Element e) {
        return LockState.TARGET;
    }
}
