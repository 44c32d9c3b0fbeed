/*
 * Receives each typed op of a completed transaction's change set and records the header of every
 * registration op that the upload cache does not yet hold.
 */
package app.queue;

import sys.Sink;
import torrent.cache.UploadCache;
import app.ops.TypedOp;

final class ResultListener implements Sink {
    final Transaction owner;
    private final UploadCache subscriptions;

    ResultListener(Transaction owner, UploadCache subscriptions) {
        this.owner = owner;
        this.subscriptions = subscriptions;
    }

    @Override
    public final void accept(Object r) {

        final TypedOp e = (TypedOp) r;
        if (e.isRegistration() && !subscriptions.isCached(e.getHeader())){
            subscriptions.recordPiece(e.getHeader());
        }
    }
}
