/*
 * Codec that stores an ElementKey as a fixed 9-byte array and reads it back from a byte array
 * starting at an offset.
 */
package cache;

import app.access.ElementKey;
import app.cache.codec.Codec;

import java.nio.ByteBuffer;

public final class NodeSerializer implements Codec {

    @Override
    public final Object decode(byte[] buffer, int offset) {
        return ElementKey.read(ByteBuffer.wrap(buffer, offset, buffer.length - offset));
    }

    @Override
    public final byte[] encode(Object o) {
        ElementKey  node = (ElementKey) o;
        // ElementKey.write must fit in 9 bytes or ByteBuffer throws BufferOverflowException; any
        // bytes it leaves unwritten stay zero.
        ByteBuffer buffer = ByteBuffer.allocate(9);
        node.write(buffer);
        return buffer.array();
    }

}
