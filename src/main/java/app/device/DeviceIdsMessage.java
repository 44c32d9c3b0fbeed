/*
 * Carries an optional array of device ids as a message and converts it to and from a ByteBuffer.
 * The buffer constructor reads exactly the layout toBytes writes: first the base message fields,
 * then a presence byte, then a length and each id in turn, so the two methods must change
 * together. The setStates callback keeps a separate grid built from id and state arrays.
 */
package app.device;

import app.codec2.Serializer;
import app.common.PartitionKey;
import com.lanladex.device.DeviceId;
import com.lanladex.device.DeviceState;
import com.lanladex.device.StatesListener;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DeviceIdsMessage extends BaseDeviceMessage implements StatesListener {
  /**
   * True when assertions are off for this class, so the buffer null checks below are evaluated
   * only when assertions are enabled.
   */
  static final boolean assertionsDisabled = !DeviceIdsMessage.class.desiredAssertionStatus();
  private DeviceIdGridMessage grid;
  /**
   * May be null, which differs from an empty array: null is written as a single zero marker, while
   * an empty array is written as marker 1 followed by length 0.
   */
  private DeviceId[] deviceIds;

  @Override
  public final byte getType() {
    return (byte) 14;
  }

  @Override
  public final boolean isBroadcast() {
    return false;
  }

  @Override
  public final void setStates(DeviceId[][] t, DeviceState[] states) {
    this.grid = new DeviceIdGridMessage(t, states);
  }

  @Override
  public final PartitionKey getKey() {
    return PartitionKey.ZERO;
  }

  /**
   * Keeps the caller's array reference as it is, so later changes to that array show up in
   * toString and toBytes.
   */
  public DeviceIdsMessage(DeviceId[] deviceIds) {
    this.deviceIds = deviceIds;
  }

  @Override
  public String toString() {
    String result = super.toString();
    if (this.deviceIds != null) {
      // Example: with two ids the header reads DeviceId[2]: and is followed by two tab-indented
      // lines, one per id, each built from that id's toString.
      String result2 = new StringBuilder(String.valueOf(result)).append("\t\tDeviceId[").append(this.deviceIds.length).append("]:\n").toString();
      DeviceId[] deviceIdArr = this.deviceIds;
      for (DeviceId deviceId : deviceIdArr) {
        result2 = new StringBuilder(String.valueOf(result2)).append("\t\t\tvar2: ").append(deviceId).append("\n").toString();
      }
      return result2;
    }
    return result;
  }

  public DeviceIdsMessage(ByteBuffer in) {
    super(in);
    if (!assertionsDisabled && in == null) {
      throw new AssertionError();
    }
    // a zero marker byte means no device ids were written
    if (in.get() == 0) {
      this.deviceIds = null;
      return;
    }
    // Any nonzero marker byte reaches here, although toBytes only ever writes 1; the length is
    // read only after the base fields and the marker have been consumed.
    int size = Serializer.readLength(in);
    // every device id occupies at least one byte of the buffer
    if (size < 0 || size > in.remaining()) {
      // Example: a length of 6 with 5 bytes remaining is rejected here before any array is
      // allocated, so a corrupted length cannot size an oversized array.
      throw new BufferUnderflowException();
    }
    this.deviceIds = new DeviceId[size];
    for (int i = 0; i < size; i++) {
      this.deviceIds[i] = DeviceId.readFromBuffer(in);
    }
  }

  @Override
  public void toBytes(ByteBuffer out) {
    // Writes in the order the buffer constructor reads: base fields, marker, length, then each id;
    // changing this order breaks decoding.
    super.toBytes(out);
    if (!assertionsDisabled && out == null) {
      throw new AssertionError();
    }
    if (this.deviceIds == null) {
      out.put((byte) 0);
      return;
    }
    out.put((byte) 1);
    Serializer.writeLength(this.deviceIds.length, out);
    DeviceId[] deviceIdArr = this.deviceIds;
    for (DeviceId deviceId : deviceIdArr) {
      deviceId.toBytes(out);
    }
  }
}
