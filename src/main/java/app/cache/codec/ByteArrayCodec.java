/*
 * Byte arrays pass through as themselves; decode copies only when it must drop a prefix.
 */
package app.cache.codec;

public final class ByteArrayCodec implements Codec<byte[]>
{
    @Override
    public final byte[] decode(byte[] bytes, int pos)
    {
        // With pos 0 the same array is returned, not a copy.
        if (pos > 0)
        {
            byte[] result = new byte[bytes.length - pos];
            System.arraycopy(bytes, pos, result, 0, result.length);
            bytes = result;
        }

        return bytes;
    }

    @Override
    public final byte[] encode(byte[] key)
    {
        // The caller's array itself is returned, so later changes to it show in the encoded bytes.
        return key;
    }
}
