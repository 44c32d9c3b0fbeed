/*
 * Outgoing requests, one method per request kind; each takes the callback that handles its reply,
 * a blob or upload identifier, and any extra arguments the request needs.
 */
package request;

import app.common.PartitionKey;
import app.piece.PieceHash;
import blobs.Piece;
import upload.UploadToken;

public interface RequestDispatcher {
    public void sendBlobRequest(BlobCallback dest, Piece id);

    public void sendPieceRequest(PieceDescriptorCallback dest, Piece id, int numblocks);

    public void sendLocationRequest(PieceLocationCallback dest, Piece id, PieceHash key);

    public void sendChunkWithHeader(ChunkCallback dest, UploadToken token, PartitionKey id, int index);

    public void sendChunk(ChunkListener dest, UploadToken token);

    public void sendFlag(BooleanCallback dest, Piece id);

    public void sendToggle(FlagCallback dest, Piece id);
}
