package app.locks;

import app.access.ElementKey;
import app.entity.Element;

/**
 * The elements and keys held by a transaction.
 */
public interface LockSet {

    /**
     * Return the locally locked elements
     * @return array
     */
    Element[] getEntries();

    /**
     * Return the locked elements that follow the local ones
     * @return array
     */
    Element[] getParentEntries();

    /**
     * Return the elements added to the transaction
     * @return array
     */
    Element[] getUpdated();

    /**
     * Return the keys that have been registered
     * @return array or null if not specified
     */
    ElementKey[] getKeys();
}
