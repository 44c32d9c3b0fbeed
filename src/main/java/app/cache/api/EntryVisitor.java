/*
 * Callback handed each key and value during a store's forEach pass.
 */
package app.cache.api;

import app.solrira.ListenerException;
import app.solrira.UnexpectedException;

public interface EntryVisitor<K, V>
{
    void visit(K key, V value) throws ListenerException, UnexpectedException;
}
