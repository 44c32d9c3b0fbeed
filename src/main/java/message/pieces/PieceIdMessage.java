/*
 * Sends a broadcast request naming a piece hash and a single byte index, and expects a byte-array
 * reply. createResponse parses the reply as a BytesMessage, and visitBytes stores it. On the wire
 * the parent's fields come first, then the index byte with no presence flag, then the hash behind
 * a 0 or 1 presence byte. getKey partitions by the piece hash.
 */
package message.pieces;

import app.codec2.Serializer;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.piece.PieceHash;
import rpc.errors.RemoteException;
import visitor.ByteArrayVisitor;

import java.nio.ByteBuffer;

public class PieceIdMessage extends TypedPieceMessage implements ByteArrayVisitor {
    private BytesMessage bytesMessage;
    private PieceHash pieceHash;
    /**
     * Set once from the constructor's byte argument. MessageDispatcher.visitByteEntry passes its
     * byte parameter here.
     */
    private byte index;

    @Override
    public final byte getType() {
        return 10;
    }

    @Override
    public final ResponseMessage createResponse(ByteBuffer buffer) {
        return new BytesMessage(buffer);
    }

    @Override
    public final boolean isBroadcast() {
        return true;
    }

    @Override
    public final void visitBytes(byte[] bytes) {
        this.bytesMessage = new BytesMessage(bytes);
    }

    @Override
    public final RemoteException readError(ByteBuffer buffer) {
        return super.readError(buffer);
    }

    @Override
    public final PartitionKey getKey() {
        return new PartitionKey(this.pieceHash);
    }

public PieceIdMessage(PieceHash pieceHash, byte byte1) {
        this.pieceHash = pieceHash;

        this.index = byte1;
    }

    @Override
    public void toBytes(ByteBuffer target) {
        super.toBytes(target);
        assert target != null;

        // A primitive byte cannot be null, so it is written directly without a presence flag.
        Serializer.writeByte(this.index, target);
        if (this.pieceHash == null) {
            target.put((byte) 0);
        } else {
            target.put((byte) 1);
            this.pieceHash.write(target);
        }
    }

    @Override
    public String toString() {
        String built = super.toString();
        built = new StringBuilder(String.valueOf(built)).append("\t\tbyte2: ").append(this.index).append("\n").toString();
        built = new StringBuilder(built).append("\t\tpieceid1: ").append(this.pieceHash).append("\n").toString();
        return built;
    }
}
