/*
 * Byte-keyed collector stage that watches the post groups it is handed while targets are gathered.
 * When a group is not detached and its origin key equals the target key, it records that group's
 * key in the owning CreatePostingTransaction. It then defers to the collector's own target
 * finding.
 */
package app.transaction3;

import app.access.ElementKey;
import app.entity.Element;
import app.entity2.PostGroup;
import app.policy.KeyedByteCollector;

import java.util.Collection;

final class PostingCaptureStep extends KeyedByteCollector {
    private final ElementKey target;
    final CreatePostingTransaction owner;

    PostingCaptureStep(CreatePostingTransaction owner, ElementKey parent, byte[] bytes, ElementKey target) {
        super(parent, bytes);
        this.owner = owner;
        this.target = target;
    }

    @Override
    public final Collection<ElementKey> findTargets(Element e, boolean done) {
        PostGroup pg = (PostGroup) e;
        if (!pg.isDetached() && pg.getOriginKey().equals(this.target)) {
            // At most one such group is expected per transaction: the owner's key must still be
            // unset when a match is found.
            assert (this.owner.postGroupId == null);
            this.owner.postGroupId = pg.getOwner();
        }
        return super.findTargets(e, done);
    }
}
