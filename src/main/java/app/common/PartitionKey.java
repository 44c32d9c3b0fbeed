/*
 * Immutable 16-bit routing key, written to and read from a buffer as a two-byte short.
 */
package app.common;

import java.nio.ByteBuffer;

/**
 * Represents routing information.
 *
 */

public final class PartitionKey implements PartitionKeyed {
  /**
   * PacketHeader recognises this exact instance by identity to set flag bit 8, so DEFAULT refers
   * to the same object rather than a copy.
   */
  public static final PartitionKey ZERO = new PartitionKey((short) 0);
  public static final PartitionKey DEFAULT = ZERO;

  private final short value;

  private PartitionKey(short value) {
    this.value = value;
  }

  /**
   * Creates a new object with the same value, which is never identical to ZERO, even when the
   * value is zero.
   */
  public PartitionKey(PartitionKey key) {
    this.value = key.value;
  }

  public PartitionKey(ByteBuffer buffer) {
	  this.value = buffer.getShort();
  }

  public PartitionKey(PartitionKeyed norm) {
    this(norm.getPartitionKey());
  }

  @Override
  public final short getPartitionKey() {
    return value;
  }
  
  // --------------------
  // serialization

  public static PartitionKey read(ByteBuffer in) {
    return new PartitionKey(in);
  }

  public final void write(ByteBuffer out) {
    out.putShort(value);
  }

  // ------------------
  // debug stuff

  @Override
  public final String toString() {
    return "partitioningkey: " + value;
  }

}
