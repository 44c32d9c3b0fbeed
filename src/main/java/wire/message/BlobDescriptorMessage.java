/*
 * Request for a blob's piece descriptor, routed by a PartitionKey built from the blob id and never
 * broadcast. It is serialized as the parent fields, then a presence byte, then the blob id when
 * present, then one int. Its reply decodes as a PieceRequestMessage. An error whose leading short
 * is 5805 decodes as BlockMessage, and any other error goes to the parent reader.
 */
package wire.message;

import app.codec2.Serializer;
import app.common.PartitionKey;
import app.common.ResponseMessage;
import app.piece.PieceDownloadPermission;
import app.piece.PieceTable;
import blobs.Blob;
import blobs.Piece;
import blobs.PieceEntry;
import request.PieceDescriptorCallback;
import fault.BlockMessage;
import java.nio.ByteBuffer;
import rpc.errors.RemoteException;

public class BlobDescriptorMessage extends AbstractBlobMessage implements PieceDescriptorCallback {

    private Piece blobId;
    private int intValue;
    private PieceRequestMessage descriptorMessage;

    public BlobDescriptorMessage(Piece b1, int i2) {
        this.blobId = b1;
        this.intValue = i2;
    }

    @Override
    public final ResponseMessage createResponse(ByteBuffer buf) {
        return new PieceRequestMessage(buf);
    }

    @Override
    public final RemoteException readError(ByteBuffer buf) {
        // 5805 marks a BlockMessage error
        return 5805 == buf.getShort(buf.position()) ? new BlockMessage(buf) : super.readError(buf);
    }

    @Override
    public final byte getType() {
        return 10;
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
    public final void onPieceDescriptor(PieceEntry descriptor, Blob blob, PieceDownloadPermission accountPerm, PieceTable info) {
        this.descriptorMessage = new PieceRequestMessage(descriptor, blob, accountPerm, info);
    }

    @Override
    public void toBytes(ByteBuffer buf) {
        super.toBytes(buf);

        assert (buf != null);

        // A 0 byte marks a missing id and a 1 byte a present one, so the receiver knows whether an
        // id follows.
        if (this.blobId == null) {
            buf.put((byte) 0);
        } else {
            buf.put((byte) 1);
            this.blobId.writeTo(buf);
        }

        Serializer.writeInt(this.intValue, buf);
    }

    @Override
    public String toString() {
        String s = super.toString();
        s += "\t\tblobid1: " + this.blobId + "\n";
        s += "\t\tint2: " + this.intValue + "\n";

        return s;
    }
}
