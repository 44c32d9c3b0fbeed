/*
 * Holds a 5-byte value read from a ByteBuffer, with byte-wise ordering, equality and hex text;
 * read is the only way to build one.
 */
package hashing;

import java.nio.ByteBuffer;

public class Hash40 implements Comparable {
	protected byte[] bytes;

	public int compareTo(Object hash40) {
		return compareBytes((Hash40) hash40);
	}

	private Hash40(byte[] data) {
		assert (data.length == 5);
		assert (data.length == 5);
		this.bytes = data;
	}

	public static Hash40 read(ByteBuffer buf) {
		byte[] data = new byte[5];
		buf.get(data);
		return new Hash40(data);
	}

	private int compareBytes(Hash40 other) {
		int result = 0;
		int i = 0;
		while (other.bytes[i] == this.bytes[i])
			if (++i == 5)
				return result;
		result = other.bytes[i] - this.bytes[i];
		return result;
	}

	public boolean equals(Object other) {
		return (compareBytes((Hash40) other) == 0);
	}

	public int hashCode() {
		// Byte 0 is left out of the hash.
		return (this.bytes[1] << 24) + (this.bytes[2] << 16) + (this.bytes[3] << 8) + this.bytes[4];
	}

	// upper-case hex, two digits per byte
	public String toString() {
		char n = '\n';
		// Two chars for each of the five bytes.
		char[] chars = new char[n];
		for (int i = 0; i < 5; i++) {
			byte key = this.bytes[i];
			int high = key >> 4;
			// A negative byte shifts to a negative nibble; adding 16 maps it back, e.g. 0xF0 gives
			// -1, then 15.
			if ((high >> 4) < 0)
				high += '\020';
			int highDigit = (char) high;
			// Values above 9 get '7' added, so 10 becomes 'A'.
			char highChar = (highDigit > '\t') ? (char) (highDigit + '7') : (char) (highDigit + '0');
			chars[(i * 2)] = highChar;
			int lowDigit = (char) (key & 0xF);
			char lowChar = (lowDigit > '\t') ? (char) (lowDigit + '7') : (char) (lowDigit + '0');
			chars[(i * 2 + 1)] = lowChar;
		}
		return new String(chars);
	}

	public final void writeTo(ByteBuffer buf) {
		buf.put(this.bytes);
	}
}
