package protocol.messages;

import java.nio.ByteBuffer;

/**
 * An opaque run of bytes carried in a message: an int count followed by the bytes themselves.
 */
public final class ByteSlice {
	private final byte[] bytes;

	public ByteSlice(byte[] bytes) {
		assert bytes != null;
		this.bytes = bytes;
	}

	public static ByteSlice read(ByteBuffer buffer) {
		byte[] bytes = new byte[buffer.getInt()];
		buffer.get(bytes);
		return new ByteSlice(bytes);
	}

	public void writeTo(ByteBuffer buffer) {
		buffer.putInt(this.bytes.length);
		buffer.put(this.bytes);
	}

	/** A read-only view of the bytes, positioned at the first. */
	public ByteBuffer toByteBuffer() {
		return ByteBuffer.wrap(this.bytes).asReadOnlyBuffer();
	}

	@Override
	public String toString() {
		return "ByteSlice (" + this.bytes.length + " bytes)";
	}
}
