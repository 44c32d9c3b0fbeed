/*
 * Holds a 20-byte value built from bytes, a hex-like string or a buffer; the hash is fixed at
 * construction, and ordering, equality and the partition key all read the same bytes.
 */
package hashing;

import app.codec2.Serializer;
import app.common.PartitionKeyed;
import java.io.Serializable;
import java.nio.ByteBuffer;

public class Hash160 implements PartitionKeyed, Serializable, Comparable {
	private final byte[] bytes;
	private final int hash;


	public int compareTo(Object hash160) {
		return compareBytes((Hash160) hash160);
	}

	public Hash160(byte[] data) {
		this(data, 0);
	}

	public Hash160(byte[] data, int offset) {
		// Offset 0 keeps the given array itself; any other offset copies 20 bytes starting there.
		if (offset == 0) {
			assert (data.length == 20);
			this.bytes = data;
		} else {
			this.bytes = new byte[20];
			System.arraycopy(data, offset, this.bytes, 0, 20);
		}
		this.hash = computeHash(this.bytes);
	}

	public Hash160(String text) {
		// Spaces and commas go first; short input is then padded on the right, so "ab" gets 38
		// zeros.
		String hex = text.replace(" ", "").replace(",", "");
		// pad with zeros up to 40 hex digits
		if (hex.length() < 40) {
			int n = 40 - hex.length();
			for (int i = 0; i < n; i++) {
				hex = hex.concat("0");
			}
		}
		this.bytes = Serializer.toBytes(hex);
		assert (this.bytes.length == 20) : hex;
		this.hash = computeHash(this.bytes);
	}

	private static int computeHash(byte[] data) {
		// Only bytes 0, 1, 18 and 19 feed the hash.
		return data[0] << 24 | data[1] << 16 | data[18] << 8 | data[19];
	}

	public static Hash160 read(ByteBuffer buf) {
		byte[] data = new byte[20];
		buf.get(data);
		return new Hash160(data);
	}

	public final int compareBytes(Hash160 other) {
		int result = 0;
		int i = 0;
		while (other.bytes[i] == this.bytes[i])
			if (++i == 20)
				return result;
		// Difference at the first unequal byte, signed, other minus this; e.g. this 1, other 3
		// gives 2.
		result = other.bytes[i] - this.bytes[i];
		return result;
	}

	public boolean equals(Object other) {
		return (compareBytes((Hash160) other) == 0);
	}

	public int hashCode() {
		return this.hash;
	}

	public final byte[] getBytes() {
		return this.bytes;
	}

	public String toString() {
		return Serializer.toHexString(this.bytes);
	}

	public final void writeTo(ByteBuffer buf) {
		buf.put(this.bytes);
	}

	public final short getPrefix() {
		// First two bytes taken big-endian, e.g. 0x12, 0x34 gives 0x1234.
		return (short) ((this.bytes[0] << 8) | this.bytes[1] & 0xFF);
	}

	@Override
	public final short getPartitionKey() {
		return getPrefix();
	}
}
