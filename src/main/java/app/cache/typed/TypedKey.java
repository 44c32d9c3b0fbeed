/*
 * Holds a cache key as a type byte followed by the encoded key bytes, and caches the decoded key
 * object. Example: type 3 with encoded bytes 10, 20 gives 3, 10, 20. Keys built from raw bytes
 * decode lazily from index 1.
 */
package app.cache.typed;

import app.cache.codec.Codec;
import app.solrira.UnexpectedException;

public class TypedKey
{
    private byte[] bytes;
    private Object value;

    public TypedKey(byte[] bytes)
    {
        this.bytes = bytes;
        // At least one byte is required, since getType reads index 0.
        assert (bytes.length > 0);
    }

    public <K> TypedKey(Codec<K> keyCodec, K value, byte type) throws UnexpectedException
    {
        this.value = value;
        byte[] data = keyCodec.encode(value);
        bytes = new byte[data.length + 1];
        System.arraycopy(data, 0, bytes, 1, data.length);
        bytes[0] = type;
    }

    @SuppressWarnings("unchecked")
    public final <K> K decode(Codec<K> keyCodec) throws UnexpectedException
    {
        // Decoded once, then reused; later calls ignore the codec passed in.
        if (value == null)
        {
            value = keyCodec.decode(bytes, 1);
        }

        return (K) value;
    }

    public final byte[] getBytes()
    {
        return bytes;
    }

    public final byte getType()
    {
        return bytes[0];
    }
}
