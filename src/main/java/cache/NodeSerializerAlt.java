package cache;

import app.access.ElementKey;
import app.cache.codec.Codec;

import java.nio.ByteBuffer;

public final class NodeSerializerAlt implements Codec {

    @Override
    public final Object decode(byte[] buffer, int offset) {
        return ElementKey.read(ByteBuffer.wrap(buffer, offset, buffer.length - offset));
    }

    @Override
    public final byte[] encode(Object o) {
        ElementKey  node = (ElementKey) o;
        // Same nine-byte layout as NodeSerializer, so either codec decodes the other's output.
        ByteBuffer buffer = ByteBuffer.allocate(9);
        node.write(buffer);
        return buffer.array();
    }

}
