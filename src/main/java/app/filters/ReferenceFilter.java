package app.filters;

/**
 * Tells a cache map which of its entries are still alive; dead entries are purged.
 */
public interface ReferenceFilter {

    boolean isAlive(Object key, Object value);
}
