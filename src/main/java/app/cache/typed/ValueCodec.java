/*
 * Adapts TypedValue to the Codec interface: decode wraps the whole array and encode returns the
 * value's stored bytes.
 */
package app.cache.typed;

import app.cache.codec.Codec;

public class ValueCodec implements Codec
{
    @Override
    public final Object decode(byte[] bytes, int pos)
    {
        // Only whole arrays are expected, since the type byte sits at index 0.
        assert (pos == 0);
        return new TypedValue(bytes);
    }

    @Override
    public final byte[] encode(Object value)
    {
        return ((TypedValue) value).bytes;
    }
}
