/*
 * Reads one item in the tagged format that Value2.writeTo produces, moving the buffer position
 * past the tag and payload. A short buffer makes ByteBuffer throw BufferUnderflowException. Its
 * toString lists the items, showing byte arrays by length only.
 */
package wire;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class ValueDecoder {
	static Object readItem(ByteBuffer byteBuffer) {
		try {
			byte type = byteBuffer.get();
			Object value;
			switch (type) {
			case 3:
				value = Integer.valueOf(byteBuffer.getInt());
				break;
			case 4:
				value = Long.valueOf(byteBuffer.getLong());
				break;
			case 8:
				// The array size comes from the stored length prefix; a negative length throws
				// NegativeArraySizeException.
				byte[] bytes = new byte[byteBuffer.getInt()];
				byteBuffer.get(bytes);
				value = bytes;
				break;
			case 7:
				int strLeng = byteBuffer.getInt();
				byte[] strBytes = new byte[strLeng];
				byteBuffer.get(strBytes);
				String str = new String(strBytes, "utf-8");
				value = str;
				break;
			case 0:
				// Any nonzero byte reads as true.
				value = byteBuffer.get() != 0 ? Boolean.valueOf(true) : Boolean.valueOf(false);
				break;
			case 1:
				value = Byte.valueOf(byteBuffer.get());
				break;
			case 2:
				value = Short.valueOf(byteBuffer.getShort());
				break;
			case 64:
				value = null;
				break;
			case 5:
				value = Float.valueOf(byteBuffer.getFloat());
				break;
			case 6:
				value = Double.valueOf(byteBuffer.getDouble());
				break;
			default:
				// The tag byte has already been consumed when this is thrown.
				throw new RuntimeException("Unknown item type: " + type);
			}
			return value;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	private Object[] items = new Object[0];
	@Override
	public final String toString() {
		String rtn = "";
		for (Object item : items) {
			String string;
			if (item instanceof byte[]) {
				byte[] bytes = (byte[])item;
				// For example, a 16-byte array shows as "16 raw bytes".
				string = bytes.length + " raw bytes";
			} else {
				string = item + "";
			}
			rtn = rtn == "" ? string : (rtn + ", " + string);
		}
		return rtn;
	}
}
