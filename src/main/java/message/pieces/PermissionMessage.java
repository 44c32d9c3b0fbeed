/*
 * Sends a non-broadcast request for a download permission on a piece, carrying a piece entry and
 * the piece hash. The reply is parsed as a PermissionPairMessage, whose handle calls
 * visitPermission, which stores the pair. readError reads the code at the current position without
 * advancing: 2401 gives SignatureTypeMessage, 5809 gives BlockMessage, and any other code goes to
 * the parent. The chosen constructor then reads from the unchanged position.
 */
package message.pieces;

import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.lock.request.SignatureTypeMessage;
import app.piece.PieceDownloadPermission;
import app.piece.PieceHash;
import app.piece.PieceTable;
import blobs.PieceEntry;
import message.BlockMessage;
import rpc.errors.RemoteException;
import visitor.PermissionVisitor;

import java.nio.ByteBuffer;

public class PermissionMessage extends TypedPieceMessage implements PermissionVisitor {
    private PermissionPairMessage pairMessage;
    private PieceHash pieceHash;
    private PieceEntry entry;

    @Override
    public final byte getType() {
        return 2;
    }

    @Override
    public final ResponseMessage createResponse(ByteBuffer buffer) {
        return new PermissionPairMessage(buffer);
    }

    @Override
    public final boolean isBroadcast() {
        return false;
    }

    @Override
    public final void visitPermission(PieceDownloadPermission permission, PieceTable table) {
        this.pairMessage = new PermissionPairMessage(permission, table);
    }

    @Override
    public final RemoteException readError(ByteBuffer buffer) {

        short code = buffer.getShort(buffer.position());
        return 2401 == code ? new SignatureTypeMessage(buffer) : (5809 == code ? new BlockMessage(buffer) : super.readError(buffer));
    }

    @Override
    public final PartitionKey getKey() {
        // Partitions by the piece hash, the same way as the other piece requests.
        return new PartitionKey(this.pieceHash);
    }

public PermissionMessage(PieceHash pieceHash, PieceEntry entry) {
        this.pieceHash = pieceHash;

        this.entry = entry;
    }

    @Override
    public void toBytes(ByteBuffer target) {
        super.toBytes(target);
        assert target != null;

        // The entry is written before the hash, the reverse of their declaration order. The
        // receiver must read them in this order, each behind its own 0 or 1 presence byte.
        if (this.entry == null) {
            target.put((byte) 0);
        } else {
            target.put((byte) 1);
            this.entry.writeTo(target);
        }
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
        built = new StringBuilder(String.valueOf(built)).append("\t\tblobdownloadpermission2: ").append(this.entry).append("\n").toString();
        built = new StringBuilder(built).append("\t\tpieceid1: ").append(this.pieceHash).append("\n").toString();
        return built;
    }
}
