/*
 * Base for piece replies whose constructors and serialization defer to ResponseMessage and add no
 * fields of their own.
 */
package message.pieces;

import app.common.ResponseMessage;
import java.nio.ByteBuffer;

// abstract 类定义了区块消息本身的持久化的方式
public abstract class PieceMessage extends ResponseMessage
{
	public PieceMessage()
	{
	}

	public PieceMessage(ByteBuffer reader)
	{
		super(reader);
	}

	@Override
	public void toBytes(ByteBuffer writer)
	{
		super.toBytes(writer);
	}

}
