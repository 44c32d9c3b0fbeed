/*
 * Used in a store scan to overwrite the queue's head with each visited key, leaving the last key
 * reached.
 */
package app.queue;

import app.cache.api.EntryVisitor;

final class HeadCapture implements EntryVisitor {
    final PersistentTaskQueue owner;
    HeadCapture(PersistentTaskQueue owner) {
        this.owner = owner;
    }
    @Override
    public final void visit(Object keyObj, Object valueObj) {
        final VersionedKey versioned = (VersionedKey) keyObj;
        owner.head = versioned;
    }
}
