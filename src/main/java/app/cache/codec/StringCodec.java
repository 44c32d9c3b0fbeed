/*
 * Encodes String values as UTF-8 bytes and decodes the bytes from pos to the array's end back into
 * a String.
 */
package app.cache.codec;

import java.io.UnsupportedEncodingException;

public final class StringCodec implements Codec
{
    @Override
    public final Object decode(byte[] bytes, int pos)
    {
        return decodeUtf8(bytes, pos);
    }

    @Override
    public final byte[] encode(Object value)
    {
        return encodeUtf8((String) value);
    }

    private static String decodeUtf8(byte[] data, int pos)
    {
        try
        {
            return new String(data, pos, data.length - pos, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 support is required of every Java platform, so this branch only satisfies the
            // checked exception.
            throw new Error(e);
        }
    }

    private static byte[] encodeUtf8(String str)
    {
        try
        {
            return str.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new Error(e);
        }
    }
}
