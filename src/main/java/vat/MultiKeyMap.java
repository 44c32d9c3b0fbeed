package vat;

import java.util.Map;

/** A Map in which you can map a single value to multiple keys. */
public class MultiKeyMap<K, V> {

    private final Map<K, V> map;

    public MultiKeyMap(Map<K, V> map) {
        this.map = map;
    }

    /**
     * Every key maps to the same value instance, and a key that is already present is overwritten.
     */
    @SafeVarargs
    public final void put(V value, K ... keys) {
        for (K key : keys) {
            map.put(key, value);
        }
    }

    public final V get(Object key) {
        return map.get(key);
    }
}
