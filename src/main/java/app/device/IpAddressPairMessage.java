/*
 * Response message carrying two optional PeerAddresses and passing both to a
 * DeviceReplaceListener; DeviceAddressMessage implements that listener and rebuilds this message
 * from the pair. Each address is a presence byte followed by its encoding, first address then
 * second.
 */
package app.device;

import app.net.PeerAddress;
import com.lanladex.device.DeviceReplaceListener;

import java.nio.ByteBuffer;

public class IpAddressPairMessage extends BaseMessage {
	
	@Override
	public final void handle(Object listener) {
		((DeviceReplaceListener)listener).onDeviceReplaced(firstAddress, secondAddress);
	}
	@Override
	public final byte getType() {
		return 33;
	}

	public IpAddressPairMessage(PeerAddress firstAddress, PeerAddress secondAddress) {
		this.firstAddress = firstAddress;
		this.secondAddress = secondAddress;
	}
	
  public IpAddressPairMessage(ByteBuffer buffer) {
    super(buffer);
    assert buffer != null;
    // Any nonzero presence byte reads an address, so only the value 0 yields null.
    if (buffer.get() == 0) firstAddress = null;
    else firstAddress = PeerAddress.read(buffer);
    if (buffer.get() == 0) secondAddress = null;
    else secondAddress = PeerAddress.read(buffer);

  }

  public void toBytes(ByteBuffer buffer) {
    super.toBytes(buffer);
    assert buffer != null;
    // The order must match the buffer constructor: a null first address with a present second one
    // writes 0, then 1, then the second address.
    if (firstAddress == null) buffer.put((byte) 0);
    else {
      buffer.put((byte) 1);
      firstAddress.write(buffer);
    }
    if (secondAddress == null) buffer.put((byte) 0);
    else {
      buffer.put((byte) 1);
      secondAddress.write(buffer);
    }

  }

  public String toString() {
    String value = super.toString();
    final String nl = "\n";
    final String tab = "\t";
    value += tab + tab + "ipaddress0: " + firstAddress + nl;
    value += tab + tab + "ipaddress1: " + secondAddress + nl;
 
    return value;
  }

  private PeerAddress firstAddress;
  private PeerAddress secondAddress;
}
