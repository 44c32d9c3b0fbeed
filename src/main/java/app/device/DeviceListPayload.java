/*
 * Response message carrying an array of DeviceIds and an array of PeerAddresses, each optional,
 * and handing both to a DeviceListListener. On the wire each array is a presence byte, then a
 * length from Serializer, then that many elements; readCount bounds the length before allocation.
 */
package app.device;

import app.codec2.Serializer;
import app.net.PeerAddress;
import com.lanladex.device.DeviceId;
import com.lanladex.device.DeviceListListener;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DeviceListPayload extends BaseMessage {
	
  @Override
	public final void handle(Object listener) {
		((DeviceListListener)listener).onDevicesChanged(deviceIds, ipAddresses);
	}
  @Override
	public final byte getType() {
		return 3;
	}

	/**
	 * Arrays are stored as given, and their lengths need not match, since each is written with its
	 * own count.
	 */
	public DeviceListPayload(DeviceId[] deviceIds, PeerAddress[] ipAddresses) {
		this.deviceIds = deviceIds;
		this.ipAddresses = ipAddresses;
	}

  public DeviceListPayload(ByteBuffer buffer) {
    super(buffer);
    assert buffer != null;
    if (buffer.get() == 0) deviceIds = null;
    else {
      int count = readCount(buffer);
      deviceIds = new DeviceId[count];
      // Elements are read one by one; a count of 0 gives an empty array, not null.
      for (int index = 0; index < count; ++index) deviceIds[index] = DeviceId.readFromBuffer(buffer);

    }
    if (buffer.get() == 0) ipAddresses = null;
    else {
      int count = readCount(buffer);
      ipAddresses = new PeerAddress[count];
      for (int index = 0; index < count; ++index) ipAddresses[index] = PeerAddress.read(buffer);

    }
  
  }

  public void toBytes(ByteBuffer buffer) {
    super.toBytes(buffer);
    assert buffer != null;
    if (deviceIds == null) buffer.put((byte) 0);
    else {
      buffer.put((byte) 1);
      Serializer.writeLength(deviceIds.length, buffer);
      DeviceId[] ids = deviceIds;
      // Each element's own toBytes or write is called, so every element must be non-null; the
      // count is written first so the reader knows how many follow.
      for (int index = 0; index < ids.length; ++index) ids[index].toBytes(buffer);

    }
    if (ipAddresses == null) buffer.put((byte) 0);
    else {
      buffer.put((byte) 1);
      Serializer.writeLength(ipAddresses.length, buffer);
      PeerAddress[] addresses = ipAddresses;
      for (int index = 0; index < addresses.length; ++index) addresses[index].write(buffer);

    }
  }

  public String toString() {
    String value = super.toString();
    final String nl = "\n";
    final String tab = "\t";
    if (deviceIds != null) {
      // Prints a header with the array length, then one line per element at three tabs; a null
      // array prints nothing.
      value += (tab + tab + "DeviceId[" + deviceIds.length + "]" + ":" + nl);
      DeviceId[] ids = deviceIds;
      for (int index = 0; index < ids.length; ++index) {
        DeviceId id = ids[index];
        value += tab + tab + tab + "var4: " + id + nl;
      }

    }
    if (ipAddresses != null) {
      value += (tab + tab + "IpAddress[" + ipAddresses.length + "]" + ":" + nl);
      PeerAddress[] addresses = ipAddresses;
      for (int index = 0; index < addresses.length; ++index) {
        PeerAddress address = addresses[index];
        value += tab + tab + tab + "var5: " + address + nl;
      }

    }
    return value;
  }

  private static int readCount(ByteBuffer buffer) {
    int count = Serializer.readLength(buffer);
    // Bounds the count by the bytes left: with 5 bytes remaining, a count of 6 or -1 throws
    // BufferUnderflowException, and 5 is accepted.
    if (count < 0 || count > buffer.remaining()) throw new BufferUnderflowException();
    return count;
  }

  private DeviceId[] deviceIds;
  private PeerAddress[] ipAddresses;
}
