/*
 * Persists preference values in a DiskCache named Prefs under the given root, keyed by strings
 * with values encoded by PrefsValueCodec, and accessed through a SafeCache wrapper.
 */
package storage;

import app.cache.codec.StringCodec;
import app.cache5.DiskCache;
import app.solrira.FileException;
import app.solrira.SafeCache;
import app.serial.reader.BaseMessage;
import cache.CorruptionLogger;

import java.io.File;

/**
 * Embedded database of name-object pairs.
 */
public final class PrefsStore implements KeyValueStore {
    private SafeCache<String, Object> prefs;

    public PrefsStore(final File rootDir) throws InterruptedException,
            FileException {

        final DiskCache<String, Object> cache = new DiskCache<String, Object>(
                new CorruptionLogger(), rootDir, "Prefs", new StringCodec(),
                new PrefsValueCodec());

        this.prefs = new SafeCache<String, Object>(cache);
    }

    @Override
    @Deprecated
    public final < T extends BaseMessage > T getValue(final String id) {
        // Unchecked cast: a stored value of another type fails with ClassCastException only where
        // the caller uses the result.
        return (T) this.prefs.get(id);
    }

    @Override
    @Deprecated
    public final void putValue(final String id, final BaseMessage idObject) {
        // A null value removes the key instead of storing null.
        if (idObject == null) {
            this.prefs.remove(id);
        } else {
            this.prefs.put(id, idObject);
        }
    }

    @Override
    public final void flush() {
        this.prefs.close();
    }
}
