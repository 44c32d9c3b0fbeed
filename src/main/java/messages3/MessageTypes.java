/*
 * Kind byte for these requests, taken from ServerType.CONTENT's enum ordinal.
 */
package messages3;

import net.jalriro.address.ServerType;

public final class MessageTypes {
	public static final byte contentType=(byte)ServerType.CONTENT.ordinal();
}
