/*
 * A blob source that can deliver the whole blob, one piece of it, or piece locations.
 */
package app.cache.segment;

import blobs.Blob;
import blobs.Piece;
import request.BlobCallback;

public interface PieceSource extends ContentRequester  {

    void requestBlob(BlobCallback handler);

    void requestPiece(BlobCallback handler, int index);



    Blob getResolved();

    Piece getBlobKey();
}
