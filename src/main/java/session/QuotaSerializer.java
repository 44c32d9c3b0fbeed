/*
 * Cache codec for quotas: it writes a Quota with its own toBytes and reads one back through
 * Quota.read, which yields the concrete subclass.
 */
package session;

import app.cache.codec.BufferedCodec;

import java.nio.ByteBuffer;

import quota.Quota;

public final class QuotaSerializer extends BufferedCodec
{
  @Override
  protected final Object read( ByteBuffer data )
  {
    return Quota.read( data );
  }

  @Override
  protected final void write( 
    Object value, ByteBuffer data )
  {
    ((Quota)value).toBytes( data );
  }
}
