/*
 * Generic key-value store contract: membership, lookup, write, removal, a full visit through
 * forEach, and clear. TypedCache implements it over a shared DiskCache, one key type per instance.
 */
package app.cache.api;

import app.solrira.AbortException;
import app.solrira.FileException;
import app.solrira.UnexpectedException;
import app.solrira.WrapperException;

public interface KeyValueStore<K, V>
{
    void clear();

    boolean containsKey(K key) throws FileException, WrapperException, UnexpectedException;

    void forEach(EntryVisitor<K, V> listener) throws InterruptedException, FileException,
        WrapperException;

    V get(K key) throws FileException, WrapperException, UnexpectedException;

    void put(K key, V value) throws FileException, WrapperException, AbortException,
        UnexpectedException;

    void remove(K key) throws FileException, WrapperException, AbortException,
        UnexpectedException;
}
