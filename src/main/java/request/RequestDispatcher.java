package request;

import app.common.PartitionKey;
import app.piece.PieceHash;
import blobs.Piece;
import upload.UploadToken;

/**
 * No method returns a result. Replies and errors arrive on the callback passed as the first
 * argument.
 */
public interface RequestDispatcher {
    public void sendBlobRequest(BlobCallback p0, Piece p1);

    public void sendPieceRequest(PieceDescriptorCallback p0, Piece p1, int p2);

    public void sendLocationRequest(PieceLocationCallback p0, Piece p1, PieceHash p2);

    public void sendChunkWithHeader(ChunkCallback p0, UploadToken p1, PartitionKey p2, int p3);

    public void sendChunk(ChunkListener p0, UploadToken p1);

    public void sendFlag(BooleanCallback p0, Piece p1);

    public void sendToggle(FlagCallback p0, Piece p1);
}
