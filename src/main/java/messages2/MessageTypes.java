/*
 * Holds the kind byte shared by the request messages, taken from the ordinal of
 * ServerType.MACHINE.
 */
package messages2;

import net.jalriro.address.ServerType;

public final class MessageTypes {
    /**
     * Depends on the enum's declaration order, so reordering ServerType changes this byte.
     */
    public static final byte MACHINE_TYPE = (byte) ServerType.MACHINE.ordinal();
}
