package address;

import address.global.GlobalAddress;
import address.mediated.MediatedAddress;
import protocol.BaseRuntimeException;

import java.nio.ByteBuffer;

/**
 * Base class providing common address behavior.
 */
public abstract class Address2 implements Comparable<Address2> {


    /**
     * Reads an address and instantiates an address class of the correct type.
     *
     * @param buffer The buffer.
     * @return The address instance.
     */
    public static Address2 read(final ByteBuffer buffer) {
        // Only the low three bits pick the subtype, so higher bits of the first byte are ignored
        // and the type passed on is 0 to 7.
        final byte b = (byte) (buffer.get() & 7);
        Address2 result = null;
        // Types 0 and 1 are read as global and 2, 3 and 5 as mediated. 4, 6 and 7 throw.
        switch (b) {
            case 0:
            case 1:
                result = new GlobalAddress(buffer, b);
                break;
            case 2:
            case 3:
            case 5:
                result = new MediatedAddress(buffer, b);
                break;
            default:
                throw new BaseRuntimeException("Invalid address type " + (int) b);
        }
        return result;
    }

    public abstract void write(ByteBuffer buffer);
}
