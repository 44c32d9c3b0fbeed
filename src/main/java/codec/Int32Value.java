/*
 * Holds one int read from or written to a ByteBuffer as four bytes through Serializer, with ZERO
 * holding 0.
 */
package codec;

import app.codec2.Serializer;
import java.nio.ByteBuffer;

@Deprecated
public final class Int32Value {
	public final static Int32Value ZERO = new Int32Value();
	
	private int value;
	
	private Int32Value() {
		value = 0;
	}
	
	private Int32Value(byte[] valueBytes) {
		assert valueBytes != null;
		assert valueBytes.length == 4;
		
		value = Serializer.bytesToInt(valueBytes);
	}
	
	public static Int32Value read(ByteBuffer buffer) {
		// Consumes exactly four bytes from the buffer.
		byte[] bytes = new byte[4];
		buffer.get(bytes);
		return new Int32Value(bytes);
	}

	public final void write(final ByteBuffer buffer) {
		Serializer.writeInt(value, buffer);
	}
}
