/*
 * Builds the application context: it opens the preference store under the locations' root
 * directory, layers a settings store and a data directory over it, and registers both the context
 * and the data directory as shutdown hooks. Stopping them then saves settings, flushes the store
 * and cleans exports.
 */
package app;

import app.platform.PlatformSettings;
import app.solrira.FileException;
import app2.AppLifecycle;
import async.Stoppable;
import messages.MessageFactory;
import storage.DataDirectory;
import storage.KeyValueStore;
import storage.PrefsStore;
import storage.SettingsStore;
import storage.StorageLocations;

import java.io.File;

/**
 * Owns the preference store and the settings. Registered as a shutdown hook so that stop saves
 * and flushes them.
 */
final class AppContextImpl implements AppContext, Stoppable {

    private final KeyValueStore database;
    private final SettingsStore settings;
    private final DataDirectory dataDirectory;
    private final PlatformSettings appInfo;

    AppContextImpl(final AppLifecycle appShutdownHooks,
            final PlatformSettings appInfo, final StorageLocations locations,
            final PrefsStore database) throws InterruptedException,
            FileException {

        MessageFactory.register();

        // A failure to open the store is rethrown with the root path and the absolute current
        // directory in the message, keeping the original exception as cause along with its file.
        try {
            this.database = new PrefsStore(locations.rootDir);
        } catch (final FileException fex) {
            final File file = new File(".");

            throw new FileException("Could not set up database at path="
                    + locations.rootDir + ". Current dir="
                    + file.getAbsolutePath(), fex, fex.getFile());
        }
        this.settings = new SettingsStore(this.database, appInfo);
        this.dataDirectory = new DataDirectory(locations, this.settings,
                appInfo);
        this.appInfo = appInfo;

        appShutdownHooks.addShutdownHook(this);
        appShutdownHooks.addShutdownHook(dataDirectory);
    }

    @Override
    public final SettingsStore getSettings() {
        return this.settings;
    }

    @Override
    public final DataDirectory getDataDirectory() {
        return this.dataDirectory;
    }

    @Override
    public final void stop() {
        // Settings are written into the store before it is flushed, so the flush covers the latest
        // values.
        this.settings.save();
        this.database.flush();
    }

    @Override
    public final PlatformSettings getAppInfo() {
        return this.appInfo;
    }
}
