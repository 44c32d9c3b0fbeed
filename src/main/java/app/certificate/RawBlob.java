/*
 * Holds raw bytes with no framing. A read takes every byte still remaining in the buffer, so
 * anything that follows in that buffer is swallowed.
 */
package app.certificate;

import java.nio.ByteBuffer;

@Deprecated
public final class RawBlob {
  public byte[] bytes;

  private RawBlob(ByteBuffer buffer) {
    bytes = new byte[buffer.remaining()];
    buffer.get(bytes);
  }

  public static RawBlob read(ByteBuffer buffer) {
    return new RawBlob(buffer);
  }

  public final void write(ByteBuffer buffer) {
    buffer.put(bytes);
  }
}
