/*
 * Holds a UserSession and a DiscoveryManager2 and builds the IndexCache on the first getApi call
 * from the app context and the session state. Synchronized, so concurrent callers share one
 * instance.
 */
package com.lanladex.android;

import app.AppContexts;

import app.device3.DiscoveryManager2;
import search.IndexCache;
import app.session.SessionManager;
import session3.UserSession;

public final class LazyApiHolder {
    public final UserSession config;
    public final DiscoveryManager2 store;
    public IndexCache api;

    public LazyApiHolder(UserSession cidDirectory, DiscoveryManager2 identityStore) {
        this.config = cidDirectory;
        this.store = identityStore;
    }

    public final synchronized IndexCache getApi() {
        if (api == null) {
            api = new IndexCache(AppContexts.getInstance(), config.getSessionState());
        }
        return api;
    }
}
