/*
 * Routed, non-broadcast device message with key PartitionKey.ZERO that carries an optional
 * DeviceId on the wire. As a DeviceReplaceListener it receives an address pair from
 * IpAddressPairMessage.handle and keeps it as a new IpAddressPairMessage.
 */
package app.device;

import app.common.PartitionKey;
import com.lanladex.device.DeviceId;
import com.lanladex.device.DeviceReplaceListener;
import app.net.PeerAddress;

import java.nio.ByteBuffer;

public class DeviceAddressMessage extends BaseDeviceMessage
    implements DeviceReplaceListener {
  public final byte getType() {
    return 32;
  }
  public final boolean isBroadcast() {
    return false;
  }
  /**
   * Each call replaces any earlier pair; the stored message is not part of toBytes or the buffer
   * constructor.
   */
  public final void onDeviceReplaced(PeerAddress first, PeerAddress second) {
	  ipAddressPair = new IpAddressPairMessage(first, second);
  }
  public final PartitionKey getKey() {
    return PartitionKey.ZERO;
  }

  public DeviceAddressMessage(ByteBuffer buffer) {
    super(buffer);
    assert buffer != null;
    // Presence byte: zero gives null, and any other value reads a DeviceId.
    if (buffer.get() == 0) deviceId = null;
    else deviceId = DeviceId.readFromBuffer(buffer);
  }

  public void toBytes(ByteBuffer buffer) {
    super.toBytes(buffer);
    assert buffer != null;
    if (deviceId == null) buffer.put((byte) 0);
    else {
      buffer.put((byte) 1);
      deviceId.toBytes(buffer);
    }
  }

  public String toString() {
    String value = super.toString();
    final String nl = "\n";
    final String tab = "\t";
    value += tab + tab + "deviceid1: " + deviceId + nl;
    return value;
  }

  private IpAddressPairMessage ipAddressPair;
  private DeviceId deviceId;
}
