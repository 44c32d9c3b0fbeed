/*
 * Sends a broadcast request with a piece hash, a piece set and a set of shard ids, and expects an
 * UploadPermissionMessage reply. visitUploadPermission stores that reply. readError chooses the
 * error type from the code at the buffer's current position. toBytes writes four fields that may
 * be null, each behind a 0 or 1 presence byte, in the order pieceSet, pieceHash, otherPieceHash,
 * shardIds. Readers must use that order, which differs from the field declarations.
 */
package message.pieces;

import app.block.ShardId;
import app.codec2.Serializer;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.piece.PieceHash;
import app.piece.PieceSet;
import app.piece.UploadPermission;
import net.ixvatra.FlaggedKindMessage;
import net.ixvatra.PongMessage;
import rpc.errors.RemoteException;
import visitor.UploadPermissionVisitor;

import java.nio.ByteBuffer;
import java.util.Set;

public class ErasurePieceMessage extends TypedPieceMessage implements UploadPermissionVisitor {
    private UploadPermissionMessage permissionMessage;
    private PieceHash pieceHash;
    private PieceHash otherPieceHash;
    private PieceSet pieceSet;
    private Set<ShardId> shardIds;

    @Override
    public final byte getType() {
        return 22;
    }

    @Override
    public final ResponseMessage createResponse(ByteBuffer buffer) {
        return new UploadPermissionMessage(buffer);
    }

    @Override
    public final boolean isBroadcast() {
        return true;
    }

    @Override
    public final void visitUploadPermission(UploadPermission permission) {
        this.permissionMessage = new UploadPermissionMessage(permission);
    }

    @Override
    public final RemoteException readError(ByteBuffer buffer) {

        // The absolute getShort reads the code without moving the position, so the chosen error's
        // constructor reads the buffer from the same point, code included. Code 5808 gives
        // FlaggedKindMessage, 5813 gives PongMessage, and any other code goes to the parent.
        short code = buffer.getShort(buffer.position());
        return 5808 == code ? new FlaggedKindMessage(buffer) : (5813 == code ? new PongMessage(buffer) : super.readError(buffer));
    }

    @Override
    public final PartitionKey getKey() {
        return new PartitionKey(this.pieceHash);
    }

public ErasurePieceMessage(PieceHash pieceHash, PieceSet pieceSet, Set<ShardId> shardIds) {
        this.pieceHash = pieceHash;

        // This constructor leaves otherPieceHash null, so its slot is written as a single 0 byte.
        this.otherPieceHash = null;

        this.pieceSet = pieceSet;

        this.shardIds = shardIds;
    }

    @Override
    public void toBytes(ByteBuffer target) {
        super.toBytes(target);
        assert target != null;

        if (this.pieceSet == null) {
            target.put((byte) 0);
        } else {
            target.put((byte) 1);
            this.pieceSet.write(target);
        }
        if (this.pieceHash == null) {
            target.put((byte) 0);
        } else {
            target.put((byte) 1);
            this.pieceHash.write(target);
        }
        if (this.otherPieceHash == null) {
            target.put((byte) 0);
        } else {
            target.put((byte) 1);
            this.otherPieceHash.write(target);
        }
        // Shard ids are written as flag 1, an int count, and then each id. For example, three ids
        // give 1, 3 and three encodings, in the Set's iteration order. len counts down to confirm
        // the loop wrote exactly size() ids.
        if (this.shardIds == null) {
            target.put((byte) 0);
        } else {
            target.put((byte) 1);
            int len = this.shardIds.size();
            Serializer.writeInt(len, target);

            for (ShardId shard : this.shardIds) {
                shard.write(target);
                --len;
            }

            assert len == 0;
        }
    }

    @Override
    public String toString() {
        String built = super.toString();
        built = new StringBuilder(String.valueOf(built)).append("\t\terasurepiece3: ").append(this.pieceSet).append("\n").toString();
        built = new StringBuilder(built).append("\t\tpieceid1: ").append(this.pieceHash).append("\n").toString();
        built = new StringBuilder(built).append("\t\tpieceid2: ").append(this.otherPieceHash).append("\n").toString();
        if (this.shardIds != null) {
            built = new StringBuilder(built).append("\t\tBucketId Collection of size ").append(this.shardIds.size()).append(":\n").toString();

            for (ShardId shardId : this.shardIds) {
                built = new StringBuilder(built).append("\t\t\tvar2: ").append(shardId).append("\n").toString();
            }
        }

        return built;
    }
}
