/*
 * Sends a broadcast request keyed by a piece hash and expects a boolean reply. createResponse
 * parses that reply as a BooleanValueMessage, whose handle calls visitBoolean here, and
 * visitBoolean stores it in valueMessage. getKey partitions by the piece hash. toBytes writes the
 * parent's fields and then the hash behind a presence byte.
 */
package message.pieces;

import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.piece.PieceHash;
import rpc.errors.RemoteException;
import visitor.BooleanVisitor;

import java.nio.ByteBuffer;

public class BooleanRequestMessage extends TypedPieceMessage implements BooleanVisitor {
    private BooleanValueMessage valueMessage;
    private PieceHash pieceHash;

    @Override
    public final byte getType() {
        return 20;
    }

    @Override
    public final ResponseMessage createResponse(ByteBuffer buffer) {
        // Builds the reply directly from the received buffer.
        return new BooleanValueMessage(buffer);
    }

    @Override
    public final boolean isBroadcast() {
        return true;
    }

    @Override
    public final void visitBoolean(boolean value) {
        this.valueMessage = new BooleanValueMessage(value);
    }

    @Override
    public final RemoteException readError(ByteBuffer buffer) {
        return super.readError(buffer);
    }

    @Override
    public final PartitionKey getKey() {
        return new PartitionKey(this.pieceHash);
    }

public BooleanRequestMessage(PieceHash pieceHash) {
        this.pieceHash = pieceHash;
    }

    @Override
    public void toBytes(ByteBuffer target) {
        super.toBytes(target);
        assert target != null;

        // Writes 0 for a null hash. Otherwise it writes 1 followed by the hash's own encoding, and
        // a reader must check the flag before reading the hash.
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
        built = new StringBuilder(String.valueOf(built)).append("\t\tpieceid1: ").append(this.pieceHash).append("\n").toString();
        return built;
    }
}
