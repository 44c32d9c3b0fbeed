/*
 * A local node is a shareable node that reports it can't be removed, isn't hidden, isn't available
 * offline, has a name that can't be edited, and is always private. Its PostGroup file node may
 * hold child link entries, which are added as shortcut children that have this node as their
 * source. When that group is detached, the node counts as named only if it has no children, and
 * processChildren is first run down into each child. Deletion events for linked elements trigger a
 * direct bin action, once per element.
 */
package app.item;

import app.access.ElementEvent;
import app.access.ElementKey;
import app.access.ElementMetadata;
import app.access.KeyPair;
import app.access.SharingLevel;
import errors.ElementDeletedException;
import errors.ElementException;
import app.entity2.ChildLink;
import app.entity2.PostGroup;
import app.error.FlaggedException;
import app.events.ProgressListener;
import app.fault.AbortException;
import app.fault.FacadeBaseException;
import app.node.ClientContext;
import app.queue.Transaction;
import app.status.ExceptionMapper;
import app.transfer.TransferListener;
import app.wrapper.ItemWrapper;
import app.wrapper.ShortcutItem;
import app.wrapper.ShortcutItemImpl;
import codec.ServerClock;
import download.BinAction;
import java.util.HashSet;
import java.util.List;
import protocol.SilentRuntimeException;

public
class LocalNode extends ShareableNode implements TransferListener, datasource.Source {

    static final boolean assertionsDisabled = !LocalNode.class.desiredAssertionStatus();

    /**
     * Identity keys already handed to executeAction by onElementEvent, so each deleted element is
     * handled only once. The set is created on first use.
     */
    private HashSet<ElementKey> seenNodes;

    public LocalNode(ClientContext context, KeyPair keyPair) {
        super(context, keyPair);
    }

    @Override
    public final boolean canRemove() {
        return false;
    }

    @Override
    public final boolean isOfflineAvailable() {
        return false;
    }

    @Override
    public final long getSizeInBytes()
            throws FlaggedException {
        ChildLink[] entries = ((PostGroup) super.getFileNode()).getEntries();
        // With link entries, the size is the larger of the entry count and the inherited size. For
        // example, 12 entries and an inherited 5 give 12.
        return entries != null ? Math.max(entries.length, super.getSizeInBytes()) : super.getSizeInBytes();
    }

    @Override
    public final boolean isNamed()
            throws FlaggedException {
        PostGroup node = (PostGroup) super.getFileNode();
        // An attached group always counts as named. A detached one counts as named only when it
        // has no children.
        if (!node.isDetached()) {
            return true;
        }
        try {
            return node.countChildren(true) == 0;
        } catch (ElementException e) {
            throw ExceptionMapper.toBackendError(e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before converting to FlaggedException, so callers can
            // still see the interruption.
            Thread.currentThread().interrupt();
            throw new FlaggedException(e);
        }
    }

    @Override
    public final List<ItemWrapper> addExtraChildren(List<ItemWrapper> items) throws FlaggedException {
        ChildLink[] entries = ((PostGroup) super.getFileNode()).getEntries();
        if (entries != null) {
            ElementKey parentKey = ((PostGroup) super.getFileNode()).getOriginKey();
            for (ChildLink entry : entries) {
                // Each entry becomes a shortcut whose path is built from this node's id and the
                // group's origin key.
                ShortcutItem item = new ShortcutItemImpl(this, entry.toPath(getNodeId(), parentKey));
                item.setSource(this);
                items.add(item);
            }
        }
        return items;
    }

    @Override
    public final void onElementEvent(LazyItem item, ElementEvent eventType, Object details) {
        if (details instanceof ElementDeletedException) {
            try {
                ElementMetadata element = ((PostGroup) super.getFileNode()).findPathByKey(((ElementDeletedException) details).getCacheKey());
                if (element != null) {
                    if (seenNodes == null) {
                        seenNodes = new HashSet<>();
                    }
                    // add returns false for a key already seen, so the direct bin action runs at
                    // most once per element. It is given no keys, the found element and the
                    // current server time.
                    if (seenNodes.add(element.getIdentityKey())) {
                        super.executeAction(new ElementKey[0], new ElementMetadata[] { element }, BinAction.DIRECT,
                                ServerClock.currentTime());
                    }
                }
            } catch (FlaggedException | FacadeBaseException ignored) {
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public final Transaction processChildren(ProgressListener listener, final BinAction action, long updateTime, boolean recursive, List<ItemWrapper> nodes) throws FlaggedException, AbortException, InterruptedException {
        // Only DIRECT actions are expected here, which is checked when assertions are on.
        if (!assertionsDisabled && action != BinAction.DIRECT) {
            throw new AssertionError(action);
        }
        PostGroup cache = (PostGroup) super.getFileNode();
        // For a detached group, each child is loaded through getChildItem(0) and processed with
        // its own children before this level gets the inherited processing.
        if (cache.isDetached()) {
            for (ItemWrapper node : nodes) {
                LocalNode child = (LocalNode) node.getWrappedItem();
                child.getChildItem(0);
                child.processChildren(listener, action, updateTime, recursive, child.getChildren(true, true));
            }
        }
        return super.processChildren(listener, action, updateTime, recursive, nodes);
    }

    @Override
    public final ShareableNode openPath(String path) {
        // Opening a path is unsupported on this node and always throws.
        throw new SilentRuntimeException();
    }

    @Override
    public final ElementKey getDescriptor() {
        // The descriptor is this node's own element key, which ShareableNode.canExport tests.
        return reference.getElement();
    }

    @Override
    public final SharingLevel getContainer() {
        return SharingLevel.PRIVATE;
    }

    @Override
    public final boolean isHidden() {
        return false;
    }

    @Override
    public final boolean isNameEditable() {
        return false;
    }

}
