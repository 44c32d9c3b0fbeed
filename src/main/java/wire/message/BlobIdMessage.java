/*
 * Request for a whole blob by id, routed by a PartitionKey of that id and never broadcast. It is
 * serialized as the parent fields followed by a presence byte and the id when present. The reply
 * decodes as a SingleBlobMessage, and errors decode through the parent reader only, with no check
 * for BlockMessage.
 */
package wire.message;

import app.common.PartitionKey;
import app.common.ResponseMessage;
import blobs.Blob;
import blobs.Piece;
import request.BlobCallback;
import java.nio.ByteBuffer;
import rpc.errors.RemoteException;

public class BlobIdMessage extends AbstractBlobMessage implements BlobCallback {

    private Piece blobId;
    private SingleBlobMessage blobMessage;

    public BlobIdMessage(Piece blobId) {
        this.blobId = blobId;
    }

    @Override
    public final ResponseMessage createResponse(ByteBuffer buf) {
        return new SingleBlobMessage(buf);
    }

    @Override
    public final RemoteException readError(ByteBuffer buf) {
        return super.readError(buf);
    }

    @Override
    public final byte getType() {
        return 14;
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
    public final void elementUpdated(Blob blob) {
        this.blobMessage = new SingleBlobMessage(blob);
    }

    @Override
    public void toBytes(ByteBuffer buf) {
        super.toBytes(buf);

        assert (buf != null);

        // Same 0/1 presence-byte convention as the other messages, so a null id still writes a
        // one-byte field.
        if (this.blobId == null) {
            buf.put((byte) 0);
        } else {
            buf.put((byte) 1);
            this.blobId.writeTo(buf);
        }
    }

    @Override
    public String toString() {
        String s = super.toString();

        s += "\t\tblobid1: " + this.blobId + "\n";

        return s;
    }
}
