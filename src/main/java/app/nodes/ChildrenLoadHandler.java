/*
 * Consumer used by the refresh path: each BaseEntry taken off the task queue has its permitted
 * child keys, and for a business group its pending node, requested with the root load listener,
 * each under its own queue slot.
 */
package app.nodes;

import app.access.ElementKey;
import app.access.KeyPair;

import app.entity2.BaseEntry;
import app.entity2.FileNode;

/**
 * This listener handles when an object has returned asynchronously
 */
final class ChildrenLoadHandler implements ElementConsumer {
    final NodeLoader owner;

    ChildrenLoadHandler(NodeLoader l) {
        owner = l;
    }

    @Override
    public final void accept(Object loadObject) {
        if (!(loadObject instanceof BaseEntry)) {
            throw new IllegalStateException(
                    "Got object of wrong type: "
                    + loadObject.getClass().getSimpleName());
        }

        BaseEntry node = (BaseEntry) loadObject;

        // Asynchronously load all referenced children
        ElementKey[] childKeys = node.getSlots().childListFiltered(false, NodeLoader.allowedTypeBytes).toArray(new ElementKey[0]);
        // Keys the entry itself does not accept are skipped without taking a slot.
        for (ElementKey key : childKeys) {
            if (!node.accepts(key)) {
                continue;
            }

            // Slots for the children are taken before this entry's own slot is released at the
            // end, so the count cannot reach zero and report idle while they are outstanding; a
            // false acquire means the queue is aborting and the key is not requested.
            if (owner.queue.acquire()) {
                node.getFetcher().requestMetaWithCallback(
                        node,
                        new KeyPair(node.getUser(), key),
                        owner.queueListener);
            }
        }

        // load pending members
        if (node instanceof FileNode
                && ((FileNode) node).isBusinessGroup()) {
            if (owner.queue.acquire()) {
                node.getFetcher().requestMetaWithCallback(
                        node,
                        new KeyPair(node.getUser(), ((FileNode) node).getPendingNode()),
                        owner.queueListener);
            }
        }

        // dequeue the reported object
        owner.queue.release();
    }
}
