/*
 * Provides the SessionView under which TransactionRunner executes a transaction locally. Metadata
 * comes from the supplied LockSet, keys come from the supplied KeyResolver, and the owner key is
 * the signer passed in. Room, clearance manager, activator registry, event sink and dispatcher all
 * throw RuntimeException, so code run under this context must not use them.
 */
package app.queue;

import app.access.ElementKey;
import app.access.Link;
import app.clearance.ActivatorRegistry;
import sharing.ClearanceManager;
import app.entity.SessionDispatcher;
import app.entity.SessionView;
import app.meta.api.KeyResolver;
import app.meta.api.MetaProvider;
import pool.TaskExecutor;
import events2.EventSink;
import app.transaction.LockSet;
import clearance2.GroupRoom;
import java.util.List;

/**
 * session view for local execution: elements are looked up in the given lock
 * set, most other services are unavailable
 */
public final class LocalContext implements SessionView {

    /**
     * Returned by getOwnerKey. getRootKey does not use it and always answers the constant
     * OWNER_KEY.
     */
    private ElementKey ownerId;
    /**
     * Package-private so that TransactionRunner can hand this same lock set to createRunner.
     * getMetaProvider also returns it.
     */
    LockSet descriptor;
    private KeyResolver environment;

    public LocalContext(LockSet base, KeyResolver privKeyStore,
                        ElementKey ownerId) {
        this.ownerId = ownerId;
        descriptor = base;
        environment = privKeyStore;
    }

    @Override
    public final ElementKey getRootKey() {
        return ElementKey.OWNER_KEY;
    }

    @Override
    public final TaskExecutor getTaskExecutor() {
        // The shared TaskExecutor instance, not one owned by this context.
        return TaskExecutor.instance;
    }

    @Override
    public final MetaProvider getMetaProvider() {
        return descriptor;
    }

    @Override
    public final GroupRoom getRoom() {
        throw new RuntimeException();
    }

    @Override
    public final KeyResolver getKeyResolver() {
        return environment;
    }

    @Override
    public final ClearanceManager getClearanceManager() {
        throw new RuntimeException();
    }

    @Override
    public final void notifyChanged(ElementKey id, List<ElementKey> keys,
                                    Link[] affected) {

    }

    @Override
    public final ActivatorRegistry getActivatorRegistry() {
        throw new RuntimeException();
    }

    @Override
    public final EventSink getEventSink() {
        throw new RuntimeException();
    }

    @Override
    public final SessionDispatcher getDispatcher() {
        throw new RuntimeException();
    }

    @Override
    public final ElementKey getOwnerKey() {
        return ownerId;
    }

}
