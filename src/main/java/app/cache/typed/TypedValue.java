/*
 * Holds a cache value as a type byte followed by the encoded value bytes, decoding from index 1 on
 * first use and caching the result.
 */
package app.cache.typed;

import app.cache.codec.Codec;
import app.solrira.UnexpectedException;

public final class TypedValue
{
    /**
     * Package-visible so ValueCodec can hand the stored bytes to the cache directly.
     */
    byte[] bytes;
    private Object value;

    public TypedValue(byte[] bytes)
    {
        this.bytes = bytes;
    }

    public <V> TypedValue(Codec<V> valueCodec, V value, byte type) throws UnexpectedException
    {
        this.value = value;

        byte[] data = valueCodec.encode(value);
        byte[] result = new byte[data.length + 1];
        result[0] = type;
        System.arraycopy(data, 0, result, 1, data.length);

        bytes = result;
    }

    @SuppressWarnings("unchecked")
    public final <V> V decode(Codec<V> valueCodec) throws UnexpectedException
    {
        // A value built from bytes is decoded once, on the first call.
        if (value == null)
        {
            value = valueCodec.decode(bytes, 1);
        }

        return (V) value;
    }
}
