package app.cache;

import app.filters.ReferenceFilter;

import java.lang.ref.WeakReference;

/**
 * <code>ReferenceFilter</code> implementation that considers a reference dead if the referent has been
 * garbage collected.
 *
 */
public final class LiveReferenceFilter<K, V> implements ReferenceFilter {
    public LiveReferenceFilter() {}
    
    @SuppressWarnings("unchecked")
    @Override
    public final boolean isAlive(Object key, Object value) {
        // The value must be a WeakReference; it stays alive until its referent is collected.
        return ((WeakReference<V>)value).get() != null;
    }
}
