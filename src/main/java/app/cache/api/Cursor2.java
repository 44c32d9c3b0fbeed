/*
 * Declares a forward cursor over key-value entries: next moves on and reports whether there is an
 * entry, which key and value then read.
 */
package app.cache.api;

import app.solrira.FileException;
import app.solrira.UnexpectedException;
import app.solrira.WrapperException;

public interface Cursor2<K, V>
{
    boolean next() throws InterruptedException, FileException, WrapperException;

    K key() throws UnexpectedException;

    V value() throws UnexpectedException;
}
