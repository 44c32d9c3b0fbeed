/*
 * Adapts VersionedKey to Codec: encode returns serialize's bytes, and decode reads one back from
 * offset off to the array's end.
 */
package app.queue;

import app.cache.codec.Codec;

import java.nio.ByteBuffer;

/**
 * Codec for {@link VersionedKey} instances.
 */
public final class VersionedKeySerializer implements Codec {
  @Override 
  public final Object decode(byte[] b, int off) {
    return new VersionedKey(ByteBuffer.wrap(b, off, b.length - off));
  }

  @Override 
  public final byte[] encode(Object object) {
    VersionedKey tmpl = (VersionedKey) object;
    return tmpl.serialize();
  }
}
