package app.codec2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Drops the eldest entry during insert once the number of entries exceeds the indicated maximum.
 * Not thread-safe.
 */
public final class LruCache<K, V> extends LinkedHashMap<K, V> {

    /**
     * The inherited default constructor gives insertion order. So "eldest" is the first inserted
     * entry, not the least recently read one.
     */
    private final int maxEntries;

    public LruCache(int maxEntries) {
        this.maxEntries = maxEntries;
    }

    @Override
    protected final boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxEntries;
    }
}
