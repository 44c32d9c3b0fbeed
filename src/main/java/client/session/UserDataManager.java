package client.session;

import app.cache5.CacheFactory;
import app.solrira.FileException;
import app.stamp.StampStore;
import cache.CorruptionLogger;
import cache.MaintenanceTask;
import net.jalriro.address.SharedProxyClient;
import net.zalvilix.RemoteCallService;
import pool.TaskExecutor;
import registry.CompanyCache;
import session.SessionCache;

import java.io.File;

/**
 * The session's user data: one cache file for the per-account quotas and the company names, and
 * the account-service calls.
 */
public final class UserDataManager {
    private final CacheFactory factory;
    private final RemoteCallService connections;
    private final CompanyCache uploads;

    public UserDataManager(TaskExecutor executor, StampStore stamps, File directory) throws InterruptedException, FileException {
        factory = new CacheFactory(new CorruptionLogger(), directory, "UserData");
        MaintenanceTask.schedule(executor, factory.store);
        connections = new RemoteCallService(SharedProxyClient.getInstance());
        uploads = new CompanyCache(factory, stamps);
    }

    public final SessionCache newQuery() {
        return new SessionCache(factory);
    }

    public final RemoteCallService getConnections() {
        return connections;
    }

    public final CompanyCache getUploads() {
        return uploads;
    }

    public final void close() {
        factory.store.clear();
    }
}
