/*
 * Broadcast request that carries signed headers and a piece id, written after the inherited routed
 * fields and partitioned by piece id. Its reply is decoded as a PieceBytesMessage. When that reply
 * is handled with this object as the accepter, the blob arrives in payload through visitBlob.
 */
package message.pieces;

import app.block.SignedHeader;
import app.codec2.Serializer;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.piece.PieceHash;
import java.nio.ByteBuffer;
import rpc.errors.RemoteException;
import visitor.BlobVisitor;

// 将一组已确认的区块列表 以及关联的piece id 一起打包成一个消息
public class PieceBlocksMessage extends TypedPieceMessage implements BlobVisitor
{
	/**
	 * Set only by visitBlob, so it stays null until a reply has been handled.
	 */
	private PieceBytesMessage payload;

	private PieceHash pieceId;

	private SignedHeader[] blocks;

	public PieceBlocksMessage(PieceHash pieceId, SignedHeader[] blocks2)
	{
		this.pieceId = pieceId;
		blocks = blocks2;
	}

	@Override
	public final ResponseMessage createResponse(ByteBuffer reader)
	{
		// The reply is decoded with the ByteBuffer constructor of PieceBytesMessage, which mirrors
		// that class's toBytes.
		return new PieceBytesMessage(reader);
	}

	@Override
	public final RemoteException readError(ByteBuffer reader)
	{
		return super.readError(reader);
	}

	@Override
	public final byte getType()
	{
		return 12;
	}

	// 消息本身会被广播
	@Override
	public final boolean isBroadcast()
	{
		return true;
	}

	@Override
	public final void visitBlob(byte[] blob)
	{
		payload = new PieceBytesMessage(blob);
	}

	@Override
	public final PartitionKey getKey()
	{
		return new PartitionKey(pieceId);
	}

	@Override
	public void toBytes(ByteBuffer buffer)
	{
		super.toBytes(buffer);
		assert buffer != null;
		// Each nullable field starts with a presence byte, 0 for absent or 1 for present. Blocks
		// then add a compact count and each header, so two headers are written as 1, the count,
		// then both headers.
		if (blocks == null)
		{
			buffer.put((byte) 0);
		}
		else
		{
			buffer.put((byte) 1);
			Serializer.writeCompactInt(blocks.length, buffer);
			for (SignedHeader c : blocks)
			{
				c.write(buffer);
			}
		}
		if (pieceId == null)
		{
			buffer.put((byte) 0);
		}
		else
		{
			buffer.put((byte) 1);
			pieceId.write(buffer);
		}

	}

	@Override
	public String toString()
	{
		String t = super.toString();
		if (blocks != null)
		{
			t += "\t\tBlockConfirmation[" + blocks.length + "]:\n";
			for (SignedHeader c : blocks)
			{
				t += "\t\t\tvar2: " + c + "\n";
			}
		}
		t += "\t\tpieceid1: " + pieceId + "\n";
		return t;
	}

}
