package app.queue;

import app.access.ElementKey;

/**
 * The sync part of a commit's response: whether the server asks for a sync, and the key to sync.
 */
public final class SyncDetails {

    private final ElementKey syncKey;

    public SyncDetails(ElementKey syncKey) {
        this.syncKey = syncKey;
    }

    public final boolean needsSync() {
        return syncKey != null;
    }

    public final ElementKey getSyncKey() {
        return syncKey;
    }
}
