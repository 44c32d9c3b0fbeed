/*
 * Per-posting lock stage for RemovePostingsTransaction: it requests the posting's lock, checks
 * that the posting is deleted, and gathers what the removal needs. Without a parent key it
 * requests the posting at once. When the source node is a business group, it first waits until
 * both the parent's child store and the source node have loaded. Once the posting loads, it
 * records the posting's location in the owner's replacements and adds the posting's getTimestamp
 * value and blocks to the owner's pendingCount and trash. It may also request a sorted child or a
 * pending child node, and it validates those when they load. The started and finished flags make
 * the posting request and its check happen at most once.
 */
package app.transaction3;

import app.access.ElementKey;
import app.conflict.ItemAliveException;
import app.conflict.ItemRejectedException;
import app.entity.Element;
import app.entity2.BaseEntry;
import app.entity2.FileNode;
import app.entity2.VersionedEntry;
import app.journal.JournaledChildren;
import app.journal.SortedChangeIndex;
import app.lock.rule.LockState;
import app.lock.rule.TargetFinder;
import errors.ElementException;
import store.content.Content;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

final class PostingReplaceStep extends TargetFinder {
    final RemovePostingsTransaction owner;
    /**
     * parentId is set only for a business-group source node, where it holds that node's pending
     * node; it decides which request path findTargets takes.
     */
    private ElementKey sourceId, parentId;
    private final ElementKey postingId;
    private FileNode sourcePosting;
    private JournaledChildren sourceStore;
    private ElementKey child;
    private long reserved;
    private boolean started, finished;

    public PostingReplaceStep(RemovePostingsTransaction owner, FileNode first, ElementKey second) {
        this.owner = owner;
        if (first != null) {
            this.sourceId = first.getOwner();
            if (first.isBusinessGroup())
                this.parentId = first.getPendingNode();
        }
        this.postingId = second;
        this.started = this.finished = false;
    }

    @Override
    public final Collection<ElementKey> findTargets(Element e, boolean done) throws ItemRejectedException, ItemAliveException {
        // Without a parent, the posting is requested on the first call, whatever element that call
        // carries.
        if (this.parentId == null) {
            if (!this.started) {
                this.started = true;
                return Collections.singletonList(this.postingId);
            }
        } else {
            if (done && e.getOwner().equals(this.parentId))
                this.sourceStore = (JournaledChildren) e;
            else if (done && e.getOwner().equals(this.sourceId))
                this.sourcePosting = (FileNode) e;
            // Both the child store and the source node must have arrived with done set before the
            // posting is requested.
            if (this.sourceStore != null && this.sourcePosting != null && !this.started) {
                this.started = true;
                return Collections.singletonList(this.postingId);
            }
        }
        if (this.started) {
            if (!this.finished && e.getOwner().equals(this.postingId)) {
                this.finished = true;
                BaseEntry be = (BaseEntry) e;
                // Only postings already marked deleted may be removed; a live posting aborts with
                // ItemAliveException.
                if (!be.isDeleted())
                    throw new ItemAliveException(be.getLocation(), be.getOwner());

                this.owner.replacements.put(e.getOwner(), be.getLocation());

                List<ElementKey> rv = new ArrayList<ElementKey>();
                if (this.sourceStore != null) {
                    // The name hash of the posting's location picks the slot in the parent store.
                    // The sorted child at that slot is required only when no changes sit there,
                    // and a missing child rejects the posting.
                    this.reserved = this.sourcePosting.computeNameHash(be.getLocation(), be.getHandler());
                    if (this.sourceStore.changesAt(this.reserved).size() == 0) {
                        ElementKey lpid = this.sourceStore.findSortedChild(this.reserved);
                        if (lpid == null)
                            throw new ItemRejectedException(this.postingId);
                        rv.add(lpid);
                    }
                }
                if (be instanceof VersionedEntry) {
                    VersionedEntry ve = (VersionedEntry) be;
                    this.owner.pendingCount += ve.getTimestamp();
                    for (Content k: ve.getBlocks())
                         this.owner.trash.addContent(k, ve.getKeyPair());
                    return rv;
                } else {
                    FileNode node = (FileNode) be;
                    // A business-group posting contributes its pending node, which must later load
                    // with no children. A plain node with any slot keys is rejected.
                    if (node.isBusinessGroup()) {
                        this.child = node.getPendingNode();
                        this.owner.postingIds.add(this.child);
                        rv.add(this.child);
                    } else if (node.getSlots().getKeys().size() > 0) {
                        throw new ItemRejectedException(this.sourceId);
                    }
                    return rv;
                }
            } else if (this.finished) {
                if (e.getOwner().equals(this.child)) {
                    JournaledChildren parent = (JournaledChildren) e;
                    if (parent.getChildCount() > 0)
                        throw new ItemRejectedException(this.postingId);
                } else if (e.getOwner().getTypeCode() == 47) {
                    if (this.sourceStore.childKeysAt(this.reserved, (SortedChangeIndex) e, true) == null)
                        throw new ItemRejectedException(this.postingId);
                }
            }
        }
        return null;
    }

    @Override
    public final void handleError(ElementException t) throws ElementException {
        // Non-permanent errors propagate. A permanent failure drops the failing key from the
        // owner's postingIds, which leaves that key out of the removal in applyTransition.
        if (!t.isPermanent())
            throw t;
        this.owner.postingIds.remove(t.getCacheKey());
    }

    @Override
    public final LockState lockState(Element e) {
        // Sorted change indexes are read without a lock; every other element gets the default
        // state.
        return (e instanceof SortedChangeIndex) ? LockState.NONE : super.lockState(e);
    }
}
