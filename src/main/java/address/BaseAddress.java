/*
 * Holds a network key and a type tag shared by the address subclasses. Ordering, equality, hashing
 * and text all go through getKey(), so a subclass that overrides getKey() changes all four at
 * once.
 */
package address;

import codec.NetAddress;

import java.nio.ByteBuffer;

/**
 * A basic address.
 */
public abstract class BaseAddress extends Address2 {

    public NetAddress key;
    public final byte type;

    public BaseAddress(final ByteBuffer buffer, final byte type) {
        this(NetAddress.read(buffer), type);
    }

    public BaseAddress(final NetAddress key, final byte type) {
        assert key != null;
        // The type must fit in the low three bits (0 to 7), the same mask Address2.read applies.
        assert (type & 7) == type;
        this.key = key;
        this.type = type;
    }

    public NetAddress getKey() {
        return key;
    }

    @Override
    public int compareTo(final Address2 o) {
        return getKey().compareWith(((BaseAddress) o).getKey());
    }

    @Override
    public boolean equals(final Object o) {
        return getKey().equals(((BaseAddress) o).getKey());
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    @Override
    public String toString() {
        return getKey().toString();
    }
}
