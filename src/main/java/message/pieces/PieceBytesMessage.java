/*
 * Reply message whose only payload is an optional byte array, written as a presence byte, a
 * compact length and the raw bytes, and passed to a BlobVisitor when handled.
 */
package message.pieces;

import app.codec2.Serializer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import visitor.BlobVisitor;

// 消息携带的载荷为一个 byte 数组
public class PieceBytesMessage extends PieceMessage
{
	private byte[] bytes;

	public PieceBytesMessage(byte[] bytes2)
	{
		bytes = bytes2;
	}

	/**
	 * The accepter must implement BlobVisitor or the cast fails. Null bytes are passed on
	 * unchanged.
	 */
	@Override
	public final void handle(Object accepter)
	{
		((BlobVisitor) accepter).visitBlob(bytes);
	}

	@Override
	public final byte getType()
	{
		return 13;
	}

	public PieceBytesMessage(ByteBuffer reader)
	{
		super(reader);
		assert reader != null;
		if (reader.get() == 0)
		{
			bytes = null;
		}
		else
		{
			int length = Serializer.readCompactInt(reader);
			// A negative or oversized length is rejected before allocation, so a corrupt count
			// fails as underflow instead of creating a huge array.
			if (length < 0 || length > reader.remaining())
			{
				throw new BufferUnderflowException();
			}
			bytes = new byte[length];
			reader.get(bytes);
		}
	}

	@Override
	public void toBytes(ByteBuffer writer)
	{
		super.toBytes(writer);
		assert writer != null;
		if (bytes == null)
		{
			writer.put((byte) 0);
		}
		else
		{
			writer.put((byte) 1);
			Serializer.writeCompactInt(bytes.length, writer);
			writer.put(bytes);
		}
	}

	@Override
	public String toString()
	{
		String t = super.toString();
		t += "\t\tbyte0: " + bytes + "\n";
		return t;
	}

}
