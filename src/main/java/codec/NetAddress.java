/*
 * Holds four address bytes and a port clamped to 1025..65535. It serializes as version byte 1, the
 * four bytes, then the port as an unsigned short. The InetAddress is built on demand for toString.
 * Ordering compares address bytes as unsigned values, then the port.
 */
package codec;

import app.codec2.Serializer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import protocol.BaseRuntimeException;

@Deprecated
public class NetAddress implements Comparable {
	public static final NetAddress LOCALHOST = new NetAddress(new byte[] { 127, 0, 0, 1 });

	private byte[] address;
	private transient InetAddress inetAddress;
	/**
	 * 1025 is also the lower bound setPort enforces.
	 */
	private int port = 1025;

	public int compareTo(final Object o) {
		return compareWith((NetAddress)o);
	}

	private NetAddress(final ByteBuffer buffer) {
		final byte version = buffer.get();
		// Only version 1 is accepted; the port passes through setPort, so a stored 80 becomes
		// 1025.
		if(version != 1) {
			throw new BaseRuntimeException("Could not read Simpleaddress: wrong version " + version);
		}
		
		address = new byte[4];
		Serializer.readBytes(buffer, address);

		setPort(Serializer.readUnsignedShort(buffer));
	}
	
	private NetAddress(byte[] address) {
		// This constructor always uses port 1313, regardless of the address.
		setPort(1313);
		
		this.address = address;
	}

	public static NetAddress read(ByteBuffer buffer) {
		return new NetAddress(buffer);
	}

	public final int compareWith(final NetAddress otherAddr) {
		assert otherAddr != null;
		final byte[] mine = getAddressBytes();
		final byte[] other = otherAddr.getAddressBytes();
		for (int i = 0; i < 4; ++i) {
			// Masking with 0xff makes 200 compare above 100 instead of as a negative byte.
			final int diff = (mine[i] & 0xff) - (other[i] & 0xff);
			if (diff != 0) {
				return diff;
			}
		}
		return port - otherAddr.port;
	}

	@Override
	public boolean equals(final Object otherObj) {
		if (((NetAddress)otherObj).port == port) {
			
			getAddressBytes();
			final byte[] otherBytes = ((NetAddress)otherObj).getAddressBytes();
			for (int i = 0; i < 4; ++i) {
				if (otherBytes[i] != address[i]) {
					return false;
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		int ret = 0;
		
		for (int idx = 0; idx < 4; ++idx) {
			ret = (ret << 6) | (int)address[idx];
		}
		
		ret = (ret << 4) | port;
		return ret;
	}
	
	private byte[] getAddressBytes() {
		// Falls back to the InetAddress bytes when no raw bytes are held.
		if(address == null) {
			address = inetAddress.getAddress();
		}
		return address;
	}
	
	private InetAddress getInetAddress() {
		if(inetAddress == null) {
			try {
				inetAddress = InetAddress.getByAddress(address);
			} catch(UnknownHostException ex) {
				throw new BaseRuntimeException(ex);
			}
		}

		return inetAddress;
	}
	
	public final void write(final ByteBuffer buffer) {
		getAddressBytes();
		buffer.put((byte)1);
		Serializer.writeBytes(address, buffer);
		Serializer.writeUnsignedShort(port, buffer);
	}

	@Override
	public String toString() {
		return getInetAddress().toString() + ":" + port;
	}
	
	private void setPort(int value) {
		// For example, 70000 is stored as 65535.
		if (value < 1025) value = 1025;
		if (value > 65535) value = 65535;

		port = value;
	}
}
