/*
 * Builds the services one session needs from the application context. It applies the saved
 * clear-meta setting to the metadata directory, then opens the server connection and creates the
 * MetaManager over that directory. The order matters, because the caches must be dealt with before
 * MetaManager is created on the same directory.
 */
package session2;

import app.AppContext;
import app.cache5.DiskCache;
import app.codec2.BufferFormatException;
import app.meta.api.KeyResolver;
import app.meta.impl.MetaManager;
import app.solrira.FileException;
import app.stamp.StampListener;
import app2.AppLifecycle;
import codec3.ElementCodec;
import net.jalriro.address.DefaultProxyEndpointSource;
import pool.TaskExecutor;
import protocol.messages.MessageSender;
import storage.DataDirectory;
import storage.SettingsStore;

import java.io.File;

public final class SessionContext {

    public final KeyResolver keyResolver;
    public final MetaManager metaManager;
    public final SettingsStore settingsStore;
    /** The session's connection to the servers, shut down when the session ends. */
    public final MessageSender server;

    public SessionContext(
            final TaskExecutor executor, 
            final StampListener stampListener,
            final ElementCodec codec,
            final KeyResolver keyResolver, 
            final AppContext appContext) throws BufferFormatException, InterruptedException, FileException {

        final DataDirectory dataDirectory = appContext.getDataDirectory();
        this.keyResolver = keyResolver;
        this.settingsStore = appContext.getSettings();
        final boolean clearMeta = settingsStore.getGeneralSettings().isClearMeta();
        final File metaDir = dataDirectory.getMetaDir();
        // With the setting on, the two named caches are deleted from the metadata directory. With
        // it off, it is switched on and saved, so a later session deletes them unless other code
        // switches it off again.
        if (clearMeta) {
            DiskCache.delete(metaDir, "MetaC");
            DiskCache.delete(metaDir, "StampIndexB");
        } else {
            settingsStore.getGeneralSettings().setClearMeta(true);
            settingsStore.save();
        }
        // The server connection must exist before MetaManager, which takes it as an argument.
        server = new MessageSender(new DefaultProxyEndpointSource(AppLifecycle.getGlobalSettings()));
        metaManager = new MetaManager(executor, stampListener, dataDirectory.getMetaDir(), server, codec);
    }
}
