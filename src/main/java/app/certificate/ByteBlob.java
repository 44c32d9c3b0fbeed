/*
 * Wraps a byte array in a versioned frame of one version byte (always 1 when written), an int
 * length and then the bytes. The buffer constructor and read parse that frame, and write emits it.
 */
package app.certificate;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class ByteBlob {
  private byte[] data;

  public ByteBlob(byte[] data) {
    this.data = data;
  }

  public ByteBlob(ByteBuffer buffer) {
    byte version = buffer.get();
    assert version == 1;
    int length = buffer.getInt();
    // A negative length, or one larger than the bytes left, throws before any array is allocated.
    // For example, -1 or 100 with only 20 bytes remaining fails here instead of allocating.
    if (length < 0 || length > buffer.remaining()) {
      throw new BufferUnderflowException();
    }
    data = new byte[length];
    buffer.get(data);
  }

  public final byte[] getData() {
    return data;
  }

  public static ByteBlob read(ByteBuffer buffer) {
    return new ByteBlob(buffer);
  }

  public final void write(ByteBuffer buffer) {
    buffer.put((byte) 1);
    buffer.putInt(data.length);
    buffer.put(data);
  }
}
