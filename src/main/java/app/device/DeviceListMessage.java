/*
 * Broadcast device message with key PartitionKey.ZERO that adds no fields to the wire format. As a
 * DeviceListListener it stores each pair of id and address arrays it receives as a
 * DeviceListPayload.
 */
package app.device;

import app.common.PartitionKey;
import app.net.PeerAddress;
import com.lanladex.device.DeviceId;
import com.lanladex.device.DeviceListListener;

import java.nio.ByteBuffer;

public class DeviceListMessage extends BaseDeviceMessage
    implements DeviceListListener {
  public final byte getType() {
    return 2;
  }
  public final boolean isBroadcast() {
    return true;
  }
  public final void onDevicesChanged(DeviceId[] ids, PeerAddress[] addresses) {
	  // Overwrites the previous payload; toBytes and the buffer constructor leave this field out.
	  payload = new DeviceListPayload(ids, addresses);
  }
  public final PartitionKey getKey() {
    return PartitionKey.ZERO;
  }

  public DeviceListMessage() {
  }

  public DeviceListMessage(ByteBuffer buffer) {
    super(buffer);
    assert buffer != null;
  }

  public void toBytes(ByteBuffer buffer) {
    super.toBytes(buffer);
    assert buffer != null;
  }

  public String toString() {
    return super.toString();
  }

  private DeviceListPayload payload;
}
