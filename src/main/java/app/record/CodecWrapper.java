/*
 * Decorates a Codec so that any RuntimeException or Error it throws reaches callers as an
 * UnexpectedException wrapping it. Checked exceptions from the wrapped codec pass through
 * unchanged.
 */
package app.record;

import app.cache.codec.Codec;
import app.solrira.UnexpectedException;

public final class CodecWrapper<K> implements Codec<K> {


    private Codec<K> codec;


    public CodecWrapper(Codec<K> c) {
        this.codec = c;
    }


    @Override
    public final K decode(byte[] store, int offset) throws UnexpectedException {
        try {
            return codec.decode(store, offset);
        } catch (RuntimeException unchecked) {
            throw new UnexpectedException(unchecked);
        } catch (Error error) {
            throw new UnexpectedException(error);
        }
    }


    @Override
    public final byte[] encode(K key) throws UnexpectedException {
        try {
            return codec.encode(key);
        } catch (RuntimeException unchecked) {
            throw new UnexpectedException(unchecked);
        } catch (Error error) {
            throw new UnexpectedException(error);
        }
    }
}
