/*
 * Kind byte for blob requests, taken from the ordinal of the BLOB server type.
 */
package wire.message;

import net.jalriro.address.ServerType;

public final class MessageTypes {
    public static final byte BLOB_TYPE = (byte) ServerType.BLOB.ordinal();
}
