/*
 * Maps fixed quota sizes to byte counts and stores a quota as its four-byte ordinal, so the order
 * of the constants is part of the binary form.
 */
package app.access;

import java.nio.ByteBuffer;

@Deprecated
public enum StorageQuota
{
    GB10, GB20, GB50, GB100, GB200, GB500, GB1000, GB1, GB2;
    
    public final long sizeInBytes()
    {
        switch(this)
        {
        case GB2:
            return 2L * GB;
        case GB1:
            return 1L * GB;
        case GB10:
            return 10L * GB;
        case GB20:
            return 20L * GB;
        case GB50:
            return 50L * GB;
        case GB100:
            return 100L * GB;
        case GB200:
            return 200L * GB;
        case GB500:
            return 500L * GB;
        case GB1000:
            return 1000L * GB;
        }
        throw new RuntimeException();
    }
    
    public static StorageQuota read(ByteBuffer data)
    {
        final int code = data.getInt();
        final StorageQuota[] values = values();
        // A code outside 0..8 throws ArrayIndexOutOfBoundsException.
        return values[code];
    }
    
    /**
     * 1024^3 = 1073741824 still fits in an int, so the product does not overflow before widening;
     * GB10 then yields 10737418240.
     */
    private static final long GB = 1024 * 1024 * 1024;
    
    public final void write(ByteBuffer data)
    {
        data.putInt(ordinal());
    }

}
