/*
 * Wraps one value for a tagged binary format. writeTo puts a one-byte tag and payload into a
 * ByteBuffer, and readFrom reverses this through ValueDecoder.readItem. The tags are 0 boolean, 1
 * byte, 2 short, 3 int, 4 long, 5 float, 6 double, 7 UTF-8 string, 8 byte array and 64 null. A
 * decoded null becomes the shared NULL instance, and equality compares byte arrays by content.
 */
package wire;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class Value2 {
	public Object value;
	public final void writeTo(ByteBuffer byteBuffer) {
		
		Object value = this.value;
		// Each value is written as a one-byte type tag followed by its payload
		try {
			if (value instanceof String) {
				byteBuffer.put((byte) 7);
				// The length prefix counts UTF-8 bytes, not chars: "é" writes tag 7, int 2 and two
				// bytes, seven bytes in all.
				byte[] str = ((String) value).getBytes("utf-8");
				byteBuffer.putInt(str.length);
				byteBuffer.put(str);
			} else if (value instanceof Boolean) {
				byteBuffer.put((byte) 0);
				byteBuffer.put((byte) (((Boolean) value).booleanValue() ? 1 : 0));
			} else if (value instanceof Byte) {
				byteBuffer.put((byte) 1);
				byteBuffer.put(((Byte) value).byteValue());
			} else if (value instanceof Short) {
				byteBuffer.put((byte) 2);
				byteBuffer.putShort(((Short) value).shortValue());
			} else if (value instanceof Integer) {
				byteBuffer.put((byte) 3);
				byteBuffer.putInt(((Integer) value).intValue());
			} else if (value instanceof Long) {
				byteBuffer.put((byte) 4);
				byteBuffer.putLong(((Long) value).longValue());
			} else if (value instanceof Float) {
				byteBuffer.put((byte) 5);
				byteBuffer.putFloat(((Float) value).floatValue());
			} else if (value instanceof Double) {
				byteBuffer.put((byte) 6);
				byteBuffer.putDouble(((Double) value).doubleValue());
			} else if (value instanceof byte[]) {
				byteBuffer.put((byte) 8);
				byte[] byts = (byte[]) value;
				byteBuffer.putInt(byts.length);
				byteBuffer.put(byts);
			} else if (value == null) {
				byteBuffer.put((byte) 64);
			} else {
				throw new RuntimeException("Unsupported type: " + value);
			}
		} catch (UnsupportedEncodingException encodingException) {
			// Every Java platform is required to support UTF-8, so this path is not expected to
			// run.
			throw new RuntimeException(encodingException);
		}
	}
	public static final Value2 NULL = new Value2();
	public static Value2 readFrom(ByteBuffer buffer) {
		Object item = ValueDecoder.readItem(buffer);
		return item == null ? Value2.NULL : new Value2(item);
	}
	private Value2(Object value) {
		assert value != null;
		this.value = value;
	}
	private Value2() {
	}
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Value2)) {
			return false;
		}
		Value2 such = (Value2)obj;
		boolean rtn;
		// NULL equals only itself. Byte arrays compare by content and other values by their own
		// equals, so Integer 1 and Long 1 differ.
		if (this != Value2.NULL && such != Value2.NULL && such != null) {
			if (value instanceof byte[] && such.value instanceof byte[]) {
				rtn = Arrays.equals((byte[])value, (byte[])such.value);
			} else {
				rtn = value.equals(such.value);
			}
		} else {
			rtn = such == this;
		}
		return rtn;
	}
	@Override
	public int hashCode() {
		final int hash;
		if (this == Value2.NULL) {
			// NULL gets a fixed hash, and byte arrays hash by content to agree with equals.
			hash = 42;
		} else if (value instanceof byte[]) {
			hash = Arrays.hashCode((byte[]) value);
		} else {
			hash = value.hashCode();
		}
		return hash;
	}
	@Override
	public String toString() {
		return value + "";
	}
}
