package app.codec2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the primitive values of the message format on a ByteBuffer (big-endian).
 * <p>
 * A length, count or size is a 2-byte short. A field header (see BaseMessage.patchLength) holds
 * -factor for fields longer than Short.MAX_VALUE; a short of Short.MIN_VALUE is followed by the
 * full int. A string is a 4-byte byte count (-1 for null) and its UTF-8 bytes.
 */
public final class Serializer {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private Serializer() {
	}

	// ---- lengths, counts and field headers

	public static void writeLength(int value, ByteBuffer buffer) {
		if (value >= 0 && value <= Short.MAX_VALUE) {
			buffer.putShort((short) value);
		} else {
			buffer.putShort(Short.MIN_VALUE);
			buffer.putInt(value);
		}
	}

	public static int readLength(ByteBuffer buffer) {
		short value = buffer.getShort();
		if (value >= 0) {
			return value;
		}
		if (value == Short.MIN_VALUE) {
			return buffer.getInt();
		}
		// A padded long field: the reader skips length + 5 bytes, which is where the padding ends.
		return ((-value + 1) << 8) - 1;
	}

	public static void writeCount(int value, ByteBuffer buffer) {
		writeLength(value, buffer);
	}

	public static void writeSize(int value, ByteBuffer buffer) {
		writeLength(value, buffer);
	}

	public static void writeArrayLength(int value, ByteBuffer buffer) {
		writeLength(value, buffer);
	}

	public static int readCount(ByteBuffer buffer) {
		return readLength(buffer);
	}

	public static int readSize(ByteBuffer buffer) {
		return readLength(buffer);
	}

	public static int readArrayLength(ByteBuffer buffer) {
		return readLength(buffer);
	}

	public static int readFieldLength(ByteBuffer buffer) {
		return readLength(buffer);
	}

	public static int readFieldSize(ByteBuffer buffer) {
		return readLength(buffer);
	}

	public static int readFieldType(ByteBuffer buffer) {
		return readLength(buffer);
	}

	public static int readFieldId(ByteBuffer buffer) {
		return readLength(buffer);
	}

	public static int readFieldHeader(ByteBuffer buffer) {
		return readLength(buffer);
	}

	public static int readFieldGroup(ByteBuffer buffer) {
		return readLength(buffer);
	}

	public static int readFieldInfo(ByteBuffer buffer) {
		return readLength(buffer);
	}

	public static int readFieldKind(ByteBuffer buffer) {
		return readLength(buffer);
	}

	public static int readFieldTag(ByteBuffer buffer) {
		return readLength(buffer);
	}

	public static int readType(ByteBuffer buffer) {
		return readLength(buffer);
	}

	public static int readTypeId(ByteBuffer buffer) {
		return readLength(buffer);
	}

	public static int readWireType(ByteBuffer buffer) {
		return readLength(buffer);
	}

	public static int readTag(ByteBuffer buffer) {
		return readLength(buffer);
	}

	public static int readKey(ByteBuffer buffer) {
		return readLength(buffer);
	}

	public static int readKind(ByteBuffer buffer) {
		return readLength(buffer);
	}

	public static int readFlags(ByteBuffer buffer) {
		return readLength(buffer);
	}

	// ---- variable-length ints: 7 bits a byte, low bits first, high bit set while more follow

	public static void writeVarInt(ByteBuffer buffer, int value) {
		while ((value & ~0x7F) != 0) {
			buffer.put((byte) ((value & 0x7F) | 0x80));
			value >>>= 7;
		}
		buffer.put((byte) value);
	}

	public static void writeVarInt(int value, ByteBuffer buffer) {
		writeVarInt(buffer, value);
	}

	public static int readVarInt(ByteBuffer buffer) {
		int value = 0;
		for (int shift = 0; shift < 35; shift += 7) {
			byte b = buffer.get();
			value |= (b & 0x7F) << shift;
			if (b >= 0) {
				return value;
			}
		}
		throw new IllegalArgumentException("Malformed variable-length int in " + buffer);
	}

	public static void writeCompactInt(int value, ByteBuffer buffer) {
		writeVarInt(buffer, value);
	}

	public static int readCompactInt(ByteBuffer buffer) {
		return readVarInt(buffer);
	}

	// ---- primitives

	public static void write(boolean value, ByteBuffer buffer) {
		buffer.put(value ? (byte) 1 : (byte) 0);
	}

	public static void write(byte value, ByteBuffer buffer) {
		buffer.put(value);
	}

	public static void write(short value, ByteBuffer buffer) {
		buffer.putShort(value);
	}

	public static void write(int value, ByteBuffer buffer) {
		buffer.putInt(value);
	}

	public static void write(long value, ByteBuffer buffer) {
		buffer.putLong(value);
	}

	public static void write(float value, ByteBuffer buffer) {
		buffer.putFloat(value);
	}

	public static void writeBoolean(boolean value, ByteBuffer buffer) {
		write(value, buffer);
	}

	public static boolean readBoolean(ByteBuffer buffer) {
		return buffer.get() != 0;
	}

	public static void writeByte(byte value, ByteBuffer buffer) {
		buffer.put(value);
	}

	public static byte readByte(ByteBuffer buffer) {
		return buffer.get();
	}

	public static void writeShort(short value, ByteBuffer buffer) {
		buffer.putShort(value);
	}

	public static short readShort(ByteBuffer buffer) {
		return buffer.getShort();
	}

	public static void writeUnsignedShort(int value, ByteBuffer buffer) {
		buffer.putShort((short) value);
	}

	public static int readUnsignedShort(ByteBuffer buffer) {
		return buffer.getShort() & 0xFFFF;
	}

	public static void writeInt(int value, ByteBuffer buffer) {
		buffer.putInt(value);
	}

	public static void writeValue(int value, ByteBuffer buffer) {
		buffer.putInt(value);
	}

	public static int readInt(ByteBuffer buffer) {
		return buffer.getInt();
	}

	public static Integer readInteger(ByteBuffer buffer) {
		return Integer.valueOf(buffer.getInt());
	}

	public static void writeLong(long value, ByteBuffer buffer) {
		buffer.putLong(value);
	}

	public static long readLong(ByteBuffer buffer) {
		return buffer.getLong();
	}

	public static void writeFloat(float value, ByteBuffer buffer) {
		buffer.putFloat(value);
	}

	public static float readFloat(ByteBuffer buffer) {
		return buffer.getFloat();
	}

	public static void writeDouble(double value, ByteBuffer buffer) {
		buffer.putDouble(value);
	}

	public static double readDouble(ByteBuffer buffer) {
		return buffer.getDouble();
	}

	public static void writeBytes(byte[] value, ByteBuffer buffer) {
		buffer.put(value);
	}

	public static void readBytes(ByteBuffer buffer, byte[] target) {
		buffer.get(target);
	}

	// ---- strings

	public static void writeString(String value, ByteBuffer buffer) {
		if (value == null) {
			buffer.putInt(-1);
			return;
		}
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		buffer.putInt(bytes.length);
		buffer.put(bytes);
	}

	public static String readString(ByteBuffer buffer) {
		int length = buffer.getInt();
		if (length == -1) {
			return null;
		}
		if (length < 0 || length > buffer.remaining()) {
			throw new IllegalArgumentException("Bad string length " + length + " in " + buffer);
		}
		byte[] bytes = new byte[length];
		buffer.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public static void writeFieldString(String value, ByteBuffer buffer) {
		writeString(value, buffer);
	}

	public static String readFieldString(ByteBuffer buffer) {
		return readString(buffer);
	}

	public static void writeRawString(String value, ByteBuffer buffer) {
		writeString(value, buffer);
	}

	public static String readRawString(ByteBuffer buffer) {
		return readString(buffer);
	}

	/** Bytes that writeString takes for the value. */
	public static int getSerializedLength(String value) {
		return 4 + (value == null ? 0 : value.getBytes(StandardCharsets.UTF_8).length);
	}

	public static int encodedLength(String value) {
		return getSerializedLength(value);
	}

	// ---- byte arrays and ints

	public static byte[] intToBytes(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	public static byte[] toBytes(int value) {
		return intToBytes(value);
	}

	public static byte[] encodeLong(long value) {
		return ByteBuffer.allocate(8).putLong(value).array();
	}

	/** Big-endian int of len (at most 4) bytes from offset. */
	public static int bytesToInt(byte[] bytes, int offset, int len) {
		int value = 0;
		for (int i = offset; i < offset + len; i++) {
			value = (value << 8) | (bytes[i] & 0xFF);
		}
		return value;
	}

	public static int bytesToInt(byte[] bytes) {
		return bytesToInt(bytes, 0, bytes.length);
	}

	public static int toInt(byte[] bytes) {
		return bytesToInt(bytes);
	}

	/** The bytes between position and limit; the buffer's position is left unchanged. */
	public static byte[] toByteArray(ByteBuffer buffer) {
		byte[] bytes = new byte[buffer.remaining()];
		buffer.duplicate().get(bytes);
		return bytes;
	}

	// ---- hex

	public static String toHex(byte[] bytes) {
		return toHex(bytes, 0, bytes.length);
	}

	private static String toHex(byte[] bytes, int offset, int len) {
		StringBuilder out = new StringBuilder(len * 2);
		for (int i = offset; i < offset + len; i++) {
			out.append(HEX[(bytes[i] >> 4) & 0xF]).append(HEX[bytes[i] & 0xF]);
		}
		return out.toString();
	}

	public static String toHexString(byte[] bytes) {
		return toHex(bytes);
	}

	public static String bytesToString(byte[] bytes) {
		return toHex(bytes);
	}

	public static String encode(byte[] bytes) {
		return toHex(bytes);
	}

	public static byte[] decode(String hex) {
		if ((hex.length() & 1) != 0) {
			throw new IllegalArgumentException("Odd hex length: " + hex.length());
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("Not a hex string: " + hex);
			}
			bytes[i] = (byte) ((hi << 4) | lo);
		}
		return bytes;
	}

	public static byte[] toBytes(String hex) {
		return decode(hex);
	}

	// ---- diagnostics

	/** At most max bytes from the position on, in hex; the buffer is left unchanged. */
	public static String preview(ByteBuffer buffer, int max) {
		ByteBuffer copy = buffer.duplicate();
		if (copy.position() > copy.limit()) {
			((Buffer) copy).position(copy.limit());
		}
		byte[] bytes = new byte[Math.min(max, copy.remaining())];
		copy.get(bytes);
		return toHex(bytes) + (copy.hasRemaining() ? "..." : "");
	}

	public static String describe(ByteBuffer buffer) {
		return buffer + " " + preview(buffer, 64);
	}

	/** Every byte up to the limit, in hex, with the position marked by '|'. */
	public static String dump(ByteBuffer buffer) {
		ByteBuffer copy = buffer.duplicate();
		((Buffer) copy).position(0);
		byte[] bytes = new byte[copy.limit()];
		copy.get(bytes);
		int position = Math.min(buffer.position(), bytes.length);
		return toHex(bytes, 0, position) + "|" + toHex(bytes, position, bytes.length - position);
	}
}
