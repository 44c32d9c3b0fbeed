package app.queue;

import app.access.ElementKey;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The session's keys that wait for a sync, in the order they were queued; a key queued twice is
 * kept once.
 */
public final class SyncQueue {

    private final Set<ElementKey> pending = new LinkedHashSet<>();

    public final synchronized void enqueue(ElementKey key) {
        pending.add(key);
    }
}
