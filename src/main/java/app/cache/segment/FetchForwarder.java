/*
 * Callback handed to the dispatcher for a piece-location request. Remote and connection errors
 * pass straight to the waiting visitor. On success it first records the reply in the owning
 * LazyPieceSource, under that source's lock, and then hands the permission and table to the
 * visitor. Because the reply is stored, later location requests for the same piece can be answered
 * without another round trip.
 */
package app.cache.segment;

import app.piece.PieceDownloadPermission;
import app.piece.PieceHash;
import app.piece.PieceTable;
import blobs.PieceEntry;
import request.PieceLocationCallback;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;
import visitor.PermissionVisitor;

final class FetchForwarder implements PieceLocationCallback {
    final LazyPieceSource outer;
    private final PermissionVisitor request;
    private final PieceHash key;

    FetchForwarder(LazyPieceSource outer, PermissionVisitor request, PieceHash key) {
        this.outer = outer;
        this.request = request;
        this.key = key;
    }

    @Override
    public final void onProtocolError(RemoteException err) {
        this.request.onProtocolError(err);
    }

    @Override
    public final void onConnectionError(ChainedIOException err) {
        this.request.onConnectionError(err);
    }

    /*
     * Receive metadata about current blob
     */
    @Override
    public final void onPieceLocation(PieceEntry descriptor, PieceDownloadPermission permission, PieceTable info) {
        assert (descriptor != null);

        synchronized (this.outer) {
            this.outer.resolve(descriptor, this.outer.resolved, key, permission, info);
        }
        this.request.visitPermission(permission, info);
    }
}
