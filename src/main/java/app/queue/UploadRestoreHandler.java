/*
 * Checks each restored operation: a registration whose header the cache status session does not
 * report as cached is logged as an upload that could not be restored, and every other operation
 * passes without action.
 */
package app.queue;

import app.ops.TypedOp;
import sys.Sink;
import torrent.cache.CacheStatusQuery;

final class UploadRestoreHandler implements Sink {
    final RestoreCallback owner;
    private final CacheStatusQuery session;
    UploadRestoreHandler(RestoreCallback owner, CacheStatusQuery session) {
        this.owner = owner;
        this.session = session;
    }
    @Override
    public final void accept(Object operationObj) {
        final TypedOp operation = (TypedOp) operationObj;
        if (operation.isRegistration() && !session.isCached(operation.getHeader())) {
            PersistentTaskQueue.log.warn("Could not restore upload "
                    + operation.getKey());
        }
    }
}
