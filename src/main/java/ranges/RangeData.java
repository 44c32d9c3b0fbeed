/*
 * A block of bytes with its start and end offsets, read from and written to a ByteBuffer as a
 * version byte, two longs and the data, and turned into a ByteRange.
 */
package ranges;

import protocol.BaseRuntimeException;

import java.nio.ByteBuffer;

public class 
    RangeData
    implements Cloneable
{
    @Override
    public Object
        clone()
    {
        return copy();
    }

    private long start;
    private long end; // Offset of last byte plus 1
    private byte[] data;

    private
        RangeData( ByteBuffer buffer )
    {
        byte version = buffer.get();
        assert( version == 0x01 );
        start = buffer.getLong();
        end = buffer.getLong();
        long length = end - start;
        // The declared length is checked against the bytes left before allocating, so start 100
        // and end 164 need at least 64 bytes remaining; this also bounds the int cast below.
        if (end < start || length < 0 || length > buffer.remaining())
            throw new BaseRuntimeException( "Invalid range: " + start + " - " + end );
        data = new byte[ (int)length ];
        buffer.get( data );
    }

    public final ByteRange
        toRange()
    {
        return new ByteRange( start, end, data );
    }

    public final void
        write( ByteBuffer buf )
    {
        buf.put( (byte) 0x01 ); // Version
        buf.putLong( start );
        buf.putLong( end );
        buf.put( data );
    }

    public static RangeData
        read( ByteBuffer buf )
    {
        return new RangeData( buf );
    }

    public final RangeData
        copy()
    {
        try {
            // Object.clone is shallow, so the copy shares the data array with the original.
            return (RangeData)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new BaseRuntimeException( e );
        }
    }
}
