/*
 * Adds a mediator NetAddress that is read after the base key. The final getKey override makes the
 * mediator, not the base key, drive comparison, equality and hashing.
 */
package address.mediated;

import address.global.GlobalAddress;
import codec.NetAddress;

import java.nio.ByteBuffer;

/**
 * The base class for mediated addresses.
 */
public class MediatedAddress extends GlobalAddress {

    public MediatedAddress(final ByteBuffer buffer, byte type) {
        super(buffer, type);
        assert type == 3 || type == 2 || type == 5;
        // The mediator is read only after super has consumed the base key, which matches the order
        // write emits: type, key, mediator.
        mediator = NetAddress.read(buffer);
    }

    private NetAddress mediator;

    @Override
    public final NetAddress getKey() {
        return mediator;
    }

    @Override
    public String toString() {
        return mediator.toString() + ", mediated over " + key + ")";
    }

    @Override
    public final void write(final ByteBuffer buffer) {
        super.write(buffer);
        mediator.write(buffer);
    }
}
