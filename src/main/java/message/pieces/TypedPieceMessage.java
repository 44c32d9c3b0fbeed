/*
 * Routed base for piece requests. Because getKind is final, every subclass reports the PIECE kind
 * byte.
 */
package message.pieces;

import app.common.RoutedMessage;
import java.nio.ByteBuffer;

// 能进行路由的区块消息
public abstract class TypedPieceMessage extends RoutedMessage
{
	@Override
	public final byte getKind()
	{
		return MessageTypes.typeId;
	}

	@Override
	public void toBytes(ByteBuffer writer)
	{
		super.toBytes(writer);
	}
}
