package app.util;

/**
 * A slice of a byte array that the erasure coder reads or fills.
 */
public class Packet {
	public final byte[] data;
	public final int offset;
	public final int length;

	public Packet(byte[] data) {
		this.data = data;
		this.offset = 0;
		this.length = data.length;
	}
}
