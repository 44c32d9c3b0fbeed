package app.common;

import java.nio.ByteBuffer;

/**
 * Message used internally within the system.
 *
 */

public class Message2 implements BufferWriter {


  /**
   * Creates an empty message.
   */
  public Message2() {
  }

  /** 
   * Reads the type-field from the buffer
   */
  public Message2(ByteBuffer in) {
    assert in != null;
    
    byte type = in.get();
    assert type == getType() : "Found " + type + ", expected: " + getType();
  }

  public byte getType() {
    return 0;
  }

  public static byte peekType(ByteBuffer buffer) {
    return buffer.get(buffer.position());
  }
  
  @Override
  public void toBytes(ByteBuffer out) {
    assert out != null;
    
    out.put(getType());
  }

  // ----- debug stuff

  @Override
  public String toString() {
    return getClass().getSimpleName() + " (type " + getType() + ")\n";
  }
}
