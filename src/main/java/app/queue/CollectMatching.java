/*
 * Visits each disk-store entry during a scan and gathers the transactions whose versioned key
 * names the requested item, appending each to both the owning queue's in-memory list and the
 * caller's result list. Only before taking the first match does it look for a queued transaction
 * with that same store key, and finding one throws ListenerException.
 */
package app.queue;

import app.access.ElementKey;
import app.cache.api.EntryVisitor;
import app.solrira.ListenerException;
import java.util.LinkedList;

final class CollectMatching implements EntryVisitor {
    final PersistentTaskQueue owner;
    private final ElementKey itemId;
    private final LinkedList collected;
    boolean found;
    CollectMatching(PersistentTaskQueue owner, ElementKey itemId,
            LinkedList collected) {
        this.owner = owner;
        this.itemId = itemId;
        this.collected = collected;
        this.found = false;
    }
    @Override
    public final void visit(Object keyObj, Object valueObj) throws ListenerException {
        final VersionedKey versioned = (VersionedKey) keyObj;
        final Transaction trans = (Transaction) valueObj;
        if (versioned.key.equals(itemId)) {
            if (!found) {
                // Abort if the first matching entry is already queued
                for (Transaction item: owner.items) {
                    if (item.getStoreKey().equals(versioned)) {
                        throw new ListenerException();
                    }
                }
                found = true;
            }
            // Records the disk key so a later commit or release can remove this exact entry.
            trans.setStoreKey(versioned);
            owner.items.addLast(trans);
            collected.addLast(trans);
        }
    }
}
