/*
 * Keeps CacheEntry records per BlobId in a disk cache named "Externals", wrapped in a SafeCache,
 * and deletes entries whose recorded files no longer validate when they are looked up.
 */
package app.cache3;

import app.cache5.DiskCache;
import app.solrira.FileException;
import app.solrira.SafeCache;
import blobs.BlobId;
import blobs.BlobIdCodec;

import java.io.File;
import java.io.IOException;

public final class ExternalCache {

    SafeCache<BlobId, CacheEntry> store;

    public ExternalCache(File path) throws IOException, InterruptedException {
        try {
            DiskCache<BlobId, CacheEntry> storage = new DiskCache<BlobId, CacheEntry>(path, "Externals", new BlobIdCodec(), new EntryCodec());
            this.store = new SafeCache(storage);
        } catch (FileException e) {
            // A FileException from the disk cache is rethrown as an IOException with it as the
            // cause.
            throw (IOException) new IOException().initCause(e);
        }
    }

    public final void remove(BlobId hash) {
        this.store.remove(hash);
    }

    public final CacheEntry find(BlobId h) {
        CacheEntry entry = this.store.get(h);
        // An entry with no path matching its recorded size and time is deleted and reported as
        // absent.
        if ((entry != null) && !entry.popValidPath()) {
            remove(h);
            entry = null;
        }
        return entry;
    }
}
