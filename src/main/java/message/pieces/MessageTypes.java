/*
 * Single kind byte, the ordinal of ServerType.PIECE, that routed piece messages report.
 */
package message.pieces;

import net.jalriro.address.ServerType;

// 消息的类型 id
public final class MessageTypes
{
	public static final byte typeId = (byte) ServerType.PIECE.ordinal();
}
