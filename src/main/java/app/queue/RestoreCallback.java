/*
 * During the construction-time store scan, takes each stored transaction's completion hook and,
 * when present, hands its typed entries to an UploadRestoreHandler sharing the cache status
 * session; keys are ignored.
 */
package app.queue;

import app.cache.api.EntryVisitor;
import message2.ChangeSet;
import torrent.cache.CacheStatusQuery;

final class RestoreCallback implements EntryVisitor {
    final PersistentTaskQueue owner;
    private final CacheStatusQuery session;
    RestoreCallback(PersistentTaskQueue owner, CacheStatusQuery session) {
        this.owner = owner;
        this.session = session;
    }
    @Override
    public final void visit(Object keyObj, Object valueObj) {
        final Transaction trans = (Transaction) valueObj;
        final ChangeSet set = trans.getCompletionHook();
        if (set != null) {
            set.forEachTyped(new UploadRestoreHandler(this, session));
        }
    }
}
