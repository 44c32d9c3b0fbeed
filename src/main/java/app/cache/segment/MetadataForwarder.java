/*
 * Callback for a piece-descriptor request made by LazyPieceSource.requestPiece. Errors go straight
 * to the caller's handler. A successful reply is stored in the source through resolve, keyed by
 * the table's own key, but only when no blob has been resolved yet. The caller then receives
 * whatever blob the source holds, so an already resolved blob takes precedence over the one in the
 * reply.
 */
package app.cache.segment;

import app.piece.PieceDownloadPermission;
import app.piece.PieceTable;
import blobs.Blob;
import blobs.PieceEntry;
import request.BlobCallback;
import request.PieceDescriptorCallback;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

final class MetadataForwarder implements PieceDescriptorCallback {
    final LazyPieceSource outer;
    private final BlobCallback delegate;

    MetadataForwarder(LazyPieceSource outer, BlobCallback delegate) {
        this.outer = outer;
        this.delegate = delegate;
    }

    @Override
    public final void onProtocolError(RemoteException err) {
        delegate.onProtocolError(err);
    }

    @Override
    public final void onConnectionError(ChainedIOException err) {
        delegate.onConnectionError(err);
    }

    @Override
    public final void onPieceDescriptor(PieceEntry descriptor, Blob blob, PieceDownloadPermission dpl, PieceTable tab) {
        assert (blob != null);

        if (this.outer.getResolved() == null) {
            this.outer.resolve(descriptor, blob, tab.getKey(), dpl, tab);
        }
        delegate.elementUpdated(this.outer.getResolved());
    }
}
