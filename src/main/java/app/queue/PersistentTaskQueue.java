/*
 * Keeps an upload queue of transactions both in an in-memory list and in a disk cache keyed by
 * versioned keys. Enqueue takes the next key from the head, records it on the transaction, appends
 * it to the list and writes it to disk; commit and release remove the list entry and its disk
 * entry by that recorded key. findPending rebuilds list entries from disk for one item, and
 * construction can scan stored entries against a cache status oracle.
 */
package app.queue;

import app.access.ElementKey;
import app.cache5.DiskCache;
import app.solrira.FileException;
import app.solrira.SolriraException;
import codec4.Encodable;
import java.io.File;
import java.util.Collection;
import java.util.LinkedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import serialization.ObjectSerializer;
import torrent.cache.CacheStatusQuery;

public class PersistentTaskQueue implements UploadQueue {
    static final Logger log = LoggerFactory.getLogger(PersistentTaskQueue.class);
    private final DiskCache<VersionedKey, Encodable> store;
    /**
     * In-memory order of pending transactions; next returns the first and commit drops it.
     */
    final LinkedList<Transaction> items;
    /**
     * Last key handed out; null until the first enqueue, which seeds it from a disk scan.
     */
    VersionedKey head;
    
    public PersistentTaskQueue(File folder, String name,
            CacheStatusQuery validityOracle) throws InterruptedException, FileException {
        this.store = new DiskCache<VersionedKey, Encodable>(new StoreErrorHandler(this),
            folder, name, new VersionedKeySerializer(), new ObjectSerializer());
        this.items = new LinkedList<Transaction>();
        this.head = null;
        // Without an oracle, stored entries are not checked at construction.
        if (validityOracle != null) {
            try {
                store.forEach(new RestoreCallback(this, validityOracle));
            } catch (SolriraException ex) {
                throw new RuntimeException(ex);
            }
            validityOracle.flushPending();
        }
    }
    private VersionedKey loadHead(ElementKey rootId) throws InterruptedException {
        try {
            // On first use, starts from a shared-key value and lets HeadCapture replace it with
            // the last key found on disk, so new keys continue from stored ones; an empty store
            // leaves the shared-key value.
            if (head == null) {
                head = new VersionedKey(ElementKey.SHARED_KEY);
                this.store.forEach(new HeadCapture(this));
            }
            // Advances by the root id and keeps the result, so the next call starts from this key.
            head = head.advance(rootId);
            return head;
        } catch (SolriraException ex) {
            throw new RuntimeException(ex);
        }
    }
    @Override
    public final void enqueue(Transaction target) throws InterruptedException {
        final VersionedKey key = loadHead(target.getRootId());
        target.setStoreKey(key);
        items.addLast(target);
        assert ! ElementKey.SHARED_KEY.equals(key.key);
        try {
            this.store.put(key, target);
        } catch (SolriraException ex) {
            // A failed write is only logged, so the transaction stays queued in memory without a
            // disk copy.
            log.warn("Error 6402: could not persist " + target.describe(), ex);
        }
    }
    @Override
    public final boolean hasNext() {
        return !items.isEmpty();
    }
    @Override
    public final Transaction next() {
        return items.getFirst();
    }
    @Override
    public final void commit() {
        try {
            // setStoreKey recorded this key in enqueue or CollectMatching. It identifies the disk
            // entry to drop.
            final VersionedKey key = items.removeFirst().getStoreKey();
            store.remove(key);
        } catch (SolriraException ex) {
            throw new RuntimeException(ex);
        }
    }
    @Override
    public final void release(Transaction blocking) {
        try {
            items.remove(blocking);
            store.remove(blocking.getStoreKey());
        } catch (SolriraException ex) {
            throw new RuntimeException(ex);
        }
    }
    @Override
    public final Collection<Transaction> findPending(ElementKey itemId) throws InterruptedException {
        try {
            // The inner try covers memory exhaustion during the scan: the store is repaired and
            // scanned once more, and a second OutOfMemoryError propagates.
            try {
                final LinkedList result = new LinkedList();
                store.forEach(new CollectMatching(this, itemId, result));
                return result;
            } catch (OutOfMemoryError ex) {
                // Repair the store and retry the scan once
                store.repair();
                final LinkedList retried = new LinkedList();
                store.forEach(new CollectMatching(this, itemId, retried));
                return retried;
            }
        } catch (SolriraException ex) {
            throw new RuntimeException(ex);
        }
    }
    @Override
    public final void close() {
        // Clears the disk store only; the in-memory list keeps its entries.
        store.clear();
    }
    @Override
    public final int size() {
        return items == null? 0: items.size();
    }
}
