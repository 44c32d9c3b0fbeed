/*
 * Request for where one piece of a blob can be fetched, sent by
 * MessageDispatcher.sendLocationRequest. The body is the parent fields, then a presence byte and
 * the blob id, then a presence byte and the piece hash. A reply decodes as PieceLocationMessage,
 * and an error starting with short 5805 decodes as BlockMessage. Routing uses the blob id alone,
 * so every piece of one blob shares a partition key.
 */
package wire.message;

import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.piece.PieceDownloadPermission;
import app.piece.PieceHash;
import app.piece.PieceTable;
import blobs.Piece;
import blobs.PieceEntry;
import request.PieceLocationCallback;
import fault.BlockMessage;
import java.nio.ByteBuffer;
import rpc.errors.RemoteException;

public class PieceIdMessage extends AbstractBlobMessage implements PieceLocationCallback {

    private Piece blobId;
    private PieceHash pieceId;
    private PieceLocationMessage pieceMessage;

    public PieceIdMessage(Piece b1, PieceHash k2) {
        this.blobId = b1;
        this.pieceId = k2;
    }

    @Override
    public final ResponseMessage createResponse(ByteBuffer buf) {
        return new PieceLocationMessage(buf);
    }

    @Override
    public final RemoteException readError(ByteBuffer buf) {
        // 5805 marks a BlockMessage error
        return 5805 == buf.getShort(buf.position()) ? new BlockMessage(buf) : super.readError(buf);
    }

    @Override
    public final byte getType() {
        return 18;
    }

    @Override
    public final boolean isBroadcast() {
        return false;
    }

    @Override
    public final PartitionKey getKey() {
        return new PartitionKey(this.blobId);
    }

    @Override
    public final void onPieceLocation(PieceEntry descriptor, PieceDownloadPermission dpl, PieceTable info) {
        this.pieceMessage = new PieceLocationMessage(descriptor, dpl, info);
    }

    @Override
    public void toBytes(ByteBuffer buf) {
        super.toBytes(buf);

        assert (buf != null);
        if (this.blobId == null) {
            buf.put((byte) 0);
        } else {
            buf.put((byte) 1);
            this.blobId.writeTo(buf);
        }
        // The blob id and the piece hash each carry their own presence byte, so either can be
        // absent on its own.
        if (this.pieceId == null) {
            buf.put((byte) 0);
        } else {
            buf.put((byte) 1);
            this.pieceId.write(buf);
        }
    }

    @Override
    public String toString() {
        String s = super.toString();
        s += "\t\tblobid1: " + this.blobId + "\n";
        s += "\t\tpieceid2: " + this.pieceId + "\n";

        return s;
    }
}
