/*
 * Adapts TypedKey to the Codec interface: decode wraps the whole array, type byte included, and
 * encode returns the key's stored bytes.
 */
package app.cache.typed;

import app.cache.codec.Codec;

public class KeyCodec implements Codec
{
    @Override
    public final Object decode(byte[] bytes, int pos)
    {
        // Only whole arrays are expected, since the type byte sits at index 0.
        assert (pos == 0);
        return new TypedKey(bytes);
    }

    @Override
    public final byte[] encode(Object key)
    {
        return ((TypedKey) key).getBytes();
    }
}
