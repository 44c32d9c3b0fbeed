package app.meta.api;

import app.access.ElementKey;

/**
 * A resolver that gives the element key for a given type code
 */
public interface KeyResolver {

    /**
     * Returns the element key for the given type code.
     *
     * @param type the type code of the key.
     */
    public ElementKey resolveKey( final byte type);
}
