/*
 * Response message wrapping one byte array, which may be null, and handing it to an
 * EncodedListener; DeviceKeyRecord implements that listener and builds this message from the bytes
 * it receives.
 */
package app.device;

import app.codec2.Serializer;
import com.lanladex.device.EncodedListener;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class ByteArrayMessage2 extends BaseMessage {
 
  @Override
 public final void handle(Object listener) {
  ((EncodedListener) listener).onEncoded(bytes);
 }
  @Override
 public final byte getType() {
  return 19;
 }

  public ByteArrayMessage2(ByteBuffer buffer) {
    super(buffer);
    assert buffer != null;
    // Any nonzero marker means present; toBytes writes 0 for null and 1 otherwise.
    if (buffer.get() == 0) bytes = null;
    else {
      int length = Serializer.readLength(buffer);
      // Rejects a negative length, or one larger than the bytes left (for example length 10 with 4
      // remaining), before the array is allocated.
      if (length < 0 || length > buffer.remaining()) throw new BufferUnderflowException();
      bytes = new byte[length];
      buffer.get(bytes);
    }
  }

  public void toBytes(ByteBuffer buffer) {
    super.toBytes(buffer);
    assert buffer != null;
    if (bytes == null) buffer.put((byte) 0);
    else {
      buffer.put((byte) 1);
      Serializer.writeLength(bytes.length, buffer);
      buffer.put(bytes);
    }
  }

  public String toString() {
    String value = super.toString();
    final String nl = "\n";
    final String tab = "\t";
    value += tab + tab + "byte0: " + bytes + nl;
    return value;
  }	
 public ByteArrayMessage2(byte[] bytes) {
  this.bytes = bytes;

 }

  private byte[] bytes;
}
