/*
 * Holds one blob's key and fetches its resolved blob and piece-location data through a
 * RequestDispatcher only when asked, keeping what the replies bring back. Blob and piece requests
 * return the resolved blob at once when it is set. Otherwise they send a request whose forwarder
 * fills in this source before passing the result on. Location requests go to the server until
 * resolve has stored a descriptor. After that, the most recent location is either replayed or
 * rebuilt locally by the loader.
 */
package app.cache.segment;

import app.piece.PieceDownloadPermission;
import app.piece.PieceHash;
import app.piece.PieceTable;
import blobs.Blob;
import blobs.PieceEntry;
import blobs.Piece;
import request.BlobCallback;
import request.RequestDispatcher;
import visitor.MessageVisitor;
import visitor.PermissionVisitor;

public class LazyPieceSource implements PieceSource {
    final Piece blobKey;
    /**
     * Null until a blob arrives through a forwarder or the four-argument constructor; once set,
     * requestBlob and requestPiece answer from it without sending anything.
     */
    Blob resolved;

    private final RequestDispatcher dispatcher;
    private final MessageVisitor loader;

    /**
     * Stays null until resolve runs; requestLocation uses it to choose between asking the server
     * and answering locally.
     */
    private PieceEntry descriptor;
    /**
     * Single-entry cache of the piece key, permission and table from the most recent resolve,
     * replaced together under the lock.
     */
    private PieceHash cachedKey;
    private PieceDownloadPermission cachedLocation;
    private PieceTable cachedInfo;

    public LazyPieceSource(RequestDispatcher dispatcher, MessageVisitor loader, Piece blobKey, Blob resolved) {
        this(dispatcher, loader, blobKey);
        this.resolved = resolved;
    }

    public LazyPieceSource(RequestDispatcher dispatcher, MessageVisitor loader, Piece blobKey) {
        this.blobKey = blobKey;
        this.dispatcher = dispatcher;
        this.loader = loader;
    }

    @Override
    public final void requestBlob(BlobCallback handler) {
        Blob current = this.resolved;
        if (current == null) {
            this.dispatcher.sendBlobRequest(new ResponseForwarder(this, handler), this.blobKey);
        } else {
            handler.elementUpdated(current);
        }
    }

    @Override
    public final void requestPiece(BlobCallback handler, int index) {
        Blob current = this.resolved;
        if (current == null) {
            this.dispatcher.sendPieceRequest(new MetadataForwarder(this, handler), this.blobKey, index);
        } else {
            handler.elementUpdated(current);
        }
    }

    @Override
    public final void requestLocation(PermissionVisitor out, PieceHash piece) {
        PieceHash localCachedKey;
        PieceDownloadPermission localCachedLocation;
        PieceTable localCachedInfo;

        if (this.descriptor == null) {
            this.dispatcher.sendLocationRequest(new FetchForwarder(this, out, piece), this.blobKey, piece);
        } else {
            // The three cached fields are copied under the lock so a concurrent resolve cannot mix
            // values from two different replies.
            synchronized (this) {
                localCachedKey = this.cachedKey;
                localCachedLocation = this.cachedLocation;
                localCachedInfo = this.cachedInfo;
            }
            // A hit needs a stored permission and key, and the key must equal the requested piece;
            // otherwise the loader rebuilds the permission from the stored descriptor.
            if (localCachedLocation == null || localCachedKey == null || !localCachedKey.equals(piece)) { // Cache miss
                loader.visitPermissionEntry(out, piece, this.descriptor);
            } else {
                out.visitPermission(localCachedLocation, localCachedInfo);
            }
        }
    }

    @Override
    public final Blob getResolved() {
        return this.resolved;
    }

    @Override
    public final Piece getBlobKey() {
        return this.blobKey;
    }

    public synchronized void setResolved(Blob resolved) {
        assert (resolved != null);
        this.resolved = resolved;
    }

    protected final synchronized void resolve(PieceEntry descriptor, Blob blob, PieceHash key, PieceDownloadPermission loc, PieceTable info) {
        this.setResolved(blob);

        this.descriptor = descriptor;
        this.cachedKey = key;
        this.cachedLocation = loc;
        this.cachedInfo = info;
    }

}
