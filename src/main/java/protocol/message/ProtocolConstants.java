/*
 * Holds the notification kind byte, taken from the ServerType.NOTIFICATION ordinal.
 */
package protocol.message;

import net.jalriro.address.ServerType;

public final class ProtocolConstants
{
	public static final byte notificationType = (byte) ServerType.NOTIFICATION.ordinal();

}
