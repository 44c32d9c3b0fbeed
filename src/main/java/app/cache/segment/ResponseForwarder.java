/*
 * Callback for a whole-blob request made by LazyPieceSource.requestBlob. Errors pass straight to
 * the caller's handler. A reply is stored in the source only if nothing is resolved yet, and the
 * handler then gets the source's current blob, so an already resolved blob takes precedence over
 * the reply.
 */
package app.cache.segment;

import blobs.Blob;
import request.BlobCallback;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

final class ResponseForwarder implements BlobCallback {
    private final BlobCallback delegate;
    final LazyPieceSource outer;

    ResponseForwarder(LazyPieceSource outer, BlobCallback delegate) {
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
    public final void elementUpdated(Blob blob) {
        assert (blob != null) : outer.blobKey;

        if (this.outer.getResolved() == null) {
            this.outer.setResolved(blob);
        }
        this.delegate.elementUpdated(this.outer.getResolved());
    }
}
