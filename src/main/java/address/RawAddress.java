/*
 * Keeps the type byte exactly as read, without masking, and writes it back before the key, so
 * readUnmasked and write produce the same byte layout.
 */
package address;

import codec.NetAddress;

import java.nio.ByteBuffer;

/**
 * An address that keeps its type byte as read.
 */
public final class RawAddress extends BaseAddress {

    private RawAddress(final NetAddress key, final byte type) {
        super(key, type);
    }

    @Override
    public void write(final ByteBuffer buffer) {
        buffer.put(type);
        getKey().write(buffer);
    }

    public static RawAddress readUnmasked(final ByteBuffer buffer) {
        // The type byte comes first and the key second, the same order write emits them.
        final byte type = buffer.get();
        final NetAddress key = NetAddress.read(buffer);
        return new RawAddress(key, type);
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
