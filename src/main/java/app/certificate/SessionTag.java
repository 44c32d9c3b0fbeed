/*
 * Wraps a long that is always serialized as exactly eight bytes. Instances come only from the two
 * shared constants or from read. Equality, hashing and text all use the value alone.
 */
package app.certificate;

import app.common.BufferWriter;

import java.nio.ByteBuffer;

public class SessionTag implements BufferWriter {

  public final static SessionTag TAG_SEVEN = new SessionTag(7);
  public final static SessionTag TAG_EIGHT = new SessionTag(8);

  private long value;

  private SessionTag(long value) {
    this.value = value;
  }

  private SessionTag(ByteBuffer data) {
    value = data.getLong();
  }

  @Override
  public void toBytes(ByteBuffer data) {
    data.putLong(value);
  }

  public static SessionTag read(ByteBuffer data) {
    return new SessionTag(data);
  }

  @Override
  public int hashCode() {
    // The cast keeps only the low 32 bits. So the values 1 and 4294967297 share hash 1 but still
    // compare unequal.
    return (int) value;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof SessionTag && ((SessionTag) obj).value == value;
  }

  @Override
  public String toString() {
    return Long.toString(value);
  }

}
