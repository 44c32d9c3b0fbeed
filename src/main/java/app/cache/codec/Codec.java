/*
 * Two-way conversion between values and byte arrays; decode starts reading at index pos.
 */
package app.cache.codec;

import app.solrira.UnexpectedException;

public interface Codec<K>
{
    K decode(byte[] bytes, int pos) throws UnexpectedException;

    byte[] encode(K value) throws UnexpectedException;
}
