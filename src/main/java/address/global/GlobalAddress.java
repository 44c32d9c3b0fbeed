package address.global;

import address.BaseAddress;

import java.nio.ByteBuffer;

/**
 * A subclass of {@link address.BaseAddress} that provides more
 * information for public addresses.
 */
public class GlobalAddress extends BaseAddress {

    public GlobalAddress(ByteBuffer buffer, byte type) {
        super(buffer, type);
    }

    @Override
    public String toString() {
        return key.toString() + " (global)";
    }

    /**
     * Writes the type byte and then the key, the layout Address2.read parses back.
     */
    @Override
    public void write(final ByteBuffer buffer) {
        buffer.put(type);
        key.write(buffer);
    }
}
