/*
 * The wire kind byte is ServerType.BLOCKPROXY's ordinal, so reordering that enum changes it.
 */
package block.message;

import net.jalriro.address.ServerType;

public final class BlockMessageType {

    /**
     * BlockProxy messagetyyppi.
     */
    public final static byte blockProxyType = (byte) ServerType.BLOCKPROXY.ordinal();
}
