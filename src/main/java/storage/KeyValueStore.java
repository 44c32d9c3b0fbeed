package storage;

import app.serial.reader.BaseMessage;

/**
 * Represents the key-value database abstraction.
 * 
 */
public interface KeyValueStore {
    /**
     * Returns the element with the given id from the database. If the
     * element does not exist in the database, then the method returns
     * null.
     * 
     * @param id
     *        id of the element to return
     * 
     * @return requested element or null
     */
    @Deprecated
    < T extends BaseMessage > T getValue(String id);

    /**
     * Flushes the store.
     */
    void flush();

    /**
     * Sets the element with given id to the new value. If the idObject is
     * null, then this method will delete the element with the given id.
     * 
     * @param id
     *        of the element
     * @param idObject
     *        the new value of element or null for delete
     */
    @Deprecated
    void putValue(String id, BaseMessage idObject);
}
