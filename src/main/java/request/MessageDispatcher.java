/*
 * Implements RequestDispatcher over the ChannelDispatcher connection held by the
 * ConnectionDelegate base. Each send method wraps its arguments in a request message and submits
 * that message together with the callback. Request messages such as BlobIdMessage decode their own
 * replies in createResponse, and each reply's handle method calls back into the matching callback
 * type.
 */
package request;

import app.common.PartitionKey;
import app.piece.PieceHash;
import blobs.Piece;
import net.talletra.ChannelDispatcher;
import net.talletra.ConnectionDelegate;
import upload.UploadToken;
import wire.message.BlobBooleanMessage;
import wire.message.BlobBooleanPayload;
import wire.message.BlobDescriptorMessage;
import wire.message.BlobIdMessage;
import wire.message.PieceIdMessage;
import wire.message.UploadRequest;
import wire.message.UploadTokenMessage;

public final class MessageDispatcher extends ConnectionDelegate implements RequestDispatcher {

    public MessageDispatcher(ChannelDispatcher connection) {
        super(connection);
    }

    @Override
    public final void sendBlobRequest(BlobCallback dest, Piece id) {
        this.connection.submit(new BlobIdMessage(id), dest);
    }

    /**
     * The int becomes the descriptor request's integer field; LazyPieceSource passes the piece
     * index here.
     */
    @Override
    public final void sendPieceRequest(PieceDescriptorCallback dest, Piece id, int numblocks) {
        this.connection.submit(new BlobDescriptorMessage(id, numblocks), dest);
    }

    /**
     * Location requests carry both the blob key and the piece hash.
     */
    @Override
    public final void sendLocationRequest(PieceLocationCallback dest, Piece id, PieceHash key) {
        this.connection.submit(new PieceIdMessage(id, key), dest);
    }

    @Override
    public final void sendChunkWithHeader(ChunkCallback dest, UploadToken token, PartitionKey id, int index) {
        this.connection.submit(new UploadRequest(token, id, index), dest);
    }

    @Override
    public final void sendChunk(ChunkListener dest, UploadToken token) {
        this.connection.submit(new UploadTokenMessage(token), dest);
    }

    @Override
    public final void sendFlag(BooleanCallback dest, Piece id) {
        this.connection.submit(new BlobBooleanMessage(id), dest);
    }

    @Override
    public final void sendToggle(FlagCallback dest, Piece id) {
        this.connection.submit(new BlobBooleanPayload(id), dest);
    }
}
