/*
 * Converts key pairs to and from byte arrays: each one is written into a new 18-byte buffer, and
 * read back from a given offset to the end of the array.
 */
package codec3;

import app.access.KeyPair;
import app.cache.codec.Codec;
import java.nio.ByteBuffer;

/**
 * Encodes and decodes {@link KeyPair}s in a fixed 18-byte form.
 */
public final class RecordCodec implements Codec {
  @Override
  public final byte[] encode(Object arg) {
    final KeyPair keyPair = (KeyPair) arg;
    final ByteBuffer buffer = ByteBuffer.allocate(18);
    keyPair.write(buffer);
    return buffer.array();
  }

  @Override
  public final Object decode(byte[] bytes, int i) {
    return KeyPair.read(ByteBuffer.wrap(bytes, i, bytes.length - i));
  }
}
