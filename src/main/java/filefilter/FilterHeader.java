/*
 * Fixed-layout record of a filter's format version, flag byte, owner key and creation time,
 * written and read back in that same order. New headers get version 8, the current time and false
 * for flags 1 and 2, so isVisible is false until flag 1 is set through the public flags field.
 */
package filefilter;

import app.access.ElementKey;
import codec.ServerClock;
import app.codec2.ValueUtils;
import java.nio.ByteBuffer;

/**
 * Header information associated with a filter.
 */

public final class FilterHeader 
{
    private byte version ;
    public byte flags ;
    private long created ;
    private ElementKey owner ;

public FilterHeader(ElementKey owner)
{   version = 8 ;
    this.owner = owner ;
    created = ServerClock.currentTime() ;
    flags = ValueUtils.setFlag(flags,(byte) 1,false) ;
    flags = ValueUtils.setFlag(flags, (byte) 2, false) ;
    }

private FilterHeader(ByteBuffer buffer)
{
version = buffer.get() ;
flags = buffer.get() ;
owner = ElementKey.read(buffer) ;
created = buffer.getLong() ;
}

public final boolean isVisible()
{   return ValueUtils.hasFlag(flags,(byte) 1) ;
	}

public final boolean isCurrentVersion()
{   return version == 8 ;
	}

public final void writeTo(ByteBuffer buffer)
{
buffer.put(version) ;
buffer.put(flags) ;
owner.write(buffer) ;
buffer.putLong(created) ;
}

public static FilterHeader read(ByteBuffer buffer)
{
return new FilterHeader(buffer) ;
}
}
