/*
 * Caches values under keys in two maps: a strong map built with strongCap and a map of weak
 * references built with weakCap. get reads only the weak map, so a value can be found while the
 * strong map or other code still holds it. put writes both maps, and every 256th put purges weak
 * entries whose referents were collected, using the live-reference filter. remove drops the key
 * from both maps.
 */
package app.cache;

import app.codec2.LruCache;

import collections.CacheMap;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;

/**
 * 
 * @see CacheMap
 */
public final class WeakValueCache<K, V> {
	
    private final boolean trackingEnabled;
	private final LinkedHashMap<K, V> strong; 
	public final CacheMap<K, WeakReference<V>> weak;
    private final LiveReferenceFilter<K, V> filter;
    private int putCount;
	
	public WeakValueCache(final int capacity) {
        this(capacity, capacity);
	}
	
    public WeakValueCache(final int strongCap, final int weakCap) {
        this(strongCap, weakCap, (byte)0);
    }

    private WeakValueCache(final int strongCap, final int weakCap, byte unused) {
        this.strong = new LruCache<K, V>(strongCap);
        this.weak = new CacheMap<K, WeakReference<V>>(weakCap);
        this.trackingEnabled = true;
        this.filter = new LiveReferenceFilter<K, V>();
    }

	/**
	 * Returns cached item(can be null), or null if it not exists (use special
	 * instance if null keys/values need to be stored)
	 */
	public final V get(K key) {
		// A key can still have an entry whose referent has been collected, so ref.get() may return
		// null even though the key was put.
		WeakReference<V> ref = weak.get(key);
		return ref == null ? null : ref.get();
	}

    public final void put(K key, V value) {
        weak.put(key, new WeakReference<V>(value));
        strong.put(key, value);
        if(trackingEnabled) {
            // putCount counts every put, so the purge runs on the 256th, 512th and later puts, not
            // on a timer.
            if((++putCount % 256) == 0) {
                weak.purgeDead(filter);
            }
        }
    }
	
    public final void remove(K key) {
        strong.remove(key);
        weak.remove(key);
    }
    

}
