/*
 * A DefaultDigestSource whose seed bytes can be written to a ByteBuffer and read back as a tag
 * byte 1, a length byte and then the bytes.
 */
package stream.transfer;

import java.nio.ByteBuffer;

public class ByteArrayDigestSource extends DefaultDigestSource {
	/**
	 * Built by the private constructor, so its seed is the zero-length array from
	 * DefaultDigestSource, and writeTo emits only the two header bytes.
	 */
	public static final ByteArrayDigestSource EMPTY = new ByteArrayDigestSource();

    public ByteArrayDigestSource(byte[] paramArrayOfByte) {
        super(paramArrayOfByte);
        // The length is written as one signed byte, so 127 is the largest length that reads back
        // as non-negative.
        assert (paramArrayOfByte.length <= 127);
    }

    private ByteArrayDigestSource() {
    }

    public final byte[] getBytes() {
        return bytes;
    }

    public final void writeTo(ByteBuffer paramByteBuffer) {
        // For seed bytes {7, 8, 9} this writes 1, 3, 7, 8, 9.
        paramByteBuffer.put((byte) 1);
        paramByteBuffer.put((byte) bytes.length);
        paramByteBuffer.put(bytes);
    }

    public static ByteArrayDigestSource read(ByteBuffer paramByteBuffer) {
        byte b = paramByteBuffer.get();
        assert (b == 1);
        // A length byte above 127 reads back negative, and the array allocation then throws
        // NegativeArraySizeException.
        byte[] arrayOfByte = new byte[paramByteBuffer.get()];
        paramByteBuffer.get(arrayOfByte);
        return new ByteArrayDigestSource(arrayOfByte);
    }
}
