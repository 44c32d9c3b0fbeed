/*
 * Writes a length-prefixed byte form that a subclass computes once through computeBytes; the
 * result is cached for later writes.
 */
package serialization;

import protocol.IllegalOperationException;

import java.nio.ByteBuffer;

public class ByteSerializable {

    private byte[] bytes;

    public final void writeTo(ByteBuffer buffer) {
        // After the first write the cached array is reused, so later changes are not reflected.
        if (bytes == null)
            bytes = computeBytes();
        buffer.putInt(bytes.length);
        buffer.put(bytes);
    }

    protected byte[] computeBytes() {
        throw new IllegalOperationException();
    }

}
