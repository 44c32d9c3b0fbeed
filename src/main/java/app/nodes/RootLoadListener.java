/*
 * Callback for the refresh walk: each fetched element below the root is reported, has its children
 * requested with this same listener, and releases the one slot its request held. Child lists come
 * two ways: a JournaledChildren with no sorted keys yields its child keys at once, otherwise its
 * sorted children are fetched first and counted down as each SortedChangeIndex arrives, and only
 * then are the child keys requested. GroupRoom elements go to the queue consumer instead.
 */
package app.nodes;

import app.access.ElementKey;
import app.access.KeyPair;

import app.entity.Element;

import app.entity2.BaseEntry;
import app.entity2.FileNode;

import clearance2.GroupRoom;

import events2.ElementListener;

import errors.ElementException;
import errors.ElementNotYetArrivedException;

import app.journal.JournaledChildren;
import app.journal.SortedChangeIndex;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Handles elements fetched while loading the tree below the root
 */
final class RootLoadListener implements ElementListener {
    final NodeLoader owner;

    RootLoadListener(NodeLoader loader) {
        owner = loader;
    }

    @Override
    public final void errorOccurred(ElementException e) {
        // With assertions enabled, a not-yet-arrived error fails hard; otherwise the error is
        // reported and the slot freed.
        if (! NodeLoader.assertionsOff
                && e instanceof ElementNotYetArrivedException) {
            throw new AssertionError();
        }

        owner.listener.onLoadError(e);

        owner.queue.release();
    }

    /**
     * Updates are ignored; loaded elements are handled in elementArrived.
     */
    @Override
    public final void elementUpdated(Element loaded_) {
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public final void elementArrived(Element loaded) {
        // Journal and index elements pass regardless; any other element is cast to BaseEntry and
        // skipped if deleted, though its slot is still released at the end.
        if (loaded instanceof JournaledChildren
                || loaded instanceof SortedChangeIndex
                || !(((BaseEntry) loaded).isDeleted())) {
            if (loaded instanceof GroupRoom) {
                // The room is handed to the queue consumer under a new slot.
                if (owner.queue.acquire()) {
                    owner.queue.enqueue(loaded);
                }
            } else {
                if (loaded instanceof BaseEntry) {
                    owner.listener.onNodeChanged((BaseEntry) loaded);
                    // loadChildren adds slots for member requests, which ElementLoadListener
                    // releases.
                    owner.loadChildren((BaseEntry) loaded);
                }

                if (loaded instanceof FileNode) {
                    ((FileNode) loaded).addListener(loaded.getFetcher(), new NodeStateListener(owner));
                } else if (loaded instanceof JournaledChildren) {
                    List children = ((JournaledChildren) loaded).getSortedChildKeys();
                    // With no sorted child keys there is nothing to wait for, so the child keys
                    // are read at once and each requested.
                    if (children.size() == 0) {
                        try {
                            ElementKey[] childIds = ((JournaledChildren) loaded).childKeys(
                                    false,
                                    null,
                                    loaded.getFetcher()).toArray(new ElementKey[0]);
                            for (ElementKey childKey : childIds) {
                                if (owner.queue.acquire()) {
                                    loaded.getFetcher().requestMetaWithCallback(loaded,
                                                        new KeyPair(loaded.getUser(), childKey),
                                                        owner.queueListener);
                                }
                            }
                        } catch (ElementException e) {
                            NodeLoader.log.error("Could not get Children.", e);
                            owner.listener.onLoadError(e);
                        }
                    } else {
                        // load the children asynchronously; a count set to the number
                        // of children tells when all are in and their ids can be fetched

                        synchronized (owner.queue) {
                            // During an abort no entry is recorded, so later index arrivals find
                            // no count and fetch nothing.
                            if (!owner.queue.isAborting()) {
                                owner.pendingParents.put(loaded.getOwner(), (JournaledChildren) loaded);
                                // Example: a parent with 3 sorted children gets a count of 3; the
                                // third SortedChangeIndex for it brings the count to 0.
                                owner.pendingCounts.put(loaded.getOwner(), new AtomicInteger(children.size()));
                            }
                        }

                        for (Object childKey : children) {
                            if (owner.queue.acquire()) {
                                loaded.getFetcher().requestMetaWithCallback(loaded,
                                                    new KeyPair(loaded.getUser(), (ElementKey) childKey),
                                                    owner.queueListener);
                            }
                        }
                    }
                } else if (loaded instanceof SortedChangeIndex) {
                    JournaledChildren queued = null;

                    synchronized (owner.queue) {
                        // Decrement and removal happen under the queue monitor, so only the
                        // arrival that reaches zero takes the parent; an unknown node key or an
                        // abort leaves queued null.
                        if (!owner.queue.isAborting()
                                && owner.pendingCounts.get(loaded.getNodeKey()) != null
                                && owner.pendingCounts.get(loaded.getNodeKey()).decrementAndGet() == 0) {
                            // all children have been loaded, now we can fetch their ids
                            owner.pendingCounts.remove(loaded.getNodeKey());
                            queued = owner.pendingParents.remove(loaded.getNodeKey());
                        }
                    }

                    if (queued != null) {
                        try {
                            // The child keys are read from the parent once all its sorted children
                            // are in.
                            ElementKey[] childIds = queued.childKeys(false, null, loaded.getFetcher()).toArray(new ElementKey[0]);
                            for (ElementKey childKey : childIds) {
                                if (owner.queue.acquire()) {
                                    loaded.getFetcher().requestMetaWithCallback(loaded,
                                                        new KeyPair(loaded.getUser(), childKey),
                                                        owner.queueListener);
                                }
                            }
                        } catch (ElementException e) {
                            NodeLoader.log.error("Could not get Children.", e);
                            owner.listener.onLoadError(e);
                        }
                    }
                }
            }
        }

        // Every arrival, whatever branch it took, frees the slot its request held.
        owner.queue.release();
    }

}
