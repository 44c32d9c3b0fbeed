package codec;

import app.codec2.Serializer;

import java.nio.ByteBuffer;

/**
 * Ints, strings and byte arrays in a buffer, in the message format's forms; a byte array is an
 * int length and its bytes.
 */
public final class BufferCodec {
	private BufferCodec() {
	}

	public static int readInt(ByteBuffer buffer) {
		return Serializer.readInt(buffer);
	}

	public static void writeInt(int value, ByteBuffer buffer) {
		Serializer.writeInt(value, buffer);
	}

	public static String readString(ByteBuffer buffer) {
		return Serializer.readString(buffer);
	}

	public static void writeString(String value, ByteBuffer buffer) {
		Serializer.writeString(value, buffer);
	}

	/** Bytes that writeString takes for the value. */
	public static int sizeOf(String value) {
		return Serializer.getSerializedLength(value);
	}

	public static byte[] readBytes(ByteBuffer buffer) {
		byte[] bytes = new byte[buffer.getInt()];
		buffer.get(bytes);
		return bytes;
	}

	public static void writeBytes(byte[] bytes, ByteBuffer buffer) {
		buffer.putInt(bytes.length);
		buffer.put(bytes);
	}
}
