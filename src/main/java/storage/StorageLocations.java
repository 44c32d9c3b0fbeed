/*
 * Keeps one process-wide pair of folders, a root directory and a data root, and creates both when
 * the instance is first built. forAppInfo takes them from the platform settings, or uses
 * ExampleApp and ExampleApp/Roaming relative to the working directory when none are given.
 * getInstance falls back to that default.
 */
package storage;

import app.codec2.BufferFormatException;
import app.codec2.FileUtil;
import app.platform.PlatformSettings;
import protocol.BaseRuntimeException;

import java.io.File;
import java.io.IOException;

public final class StorageLocations {

    private static StorageLocations instance;
    private File dataRoot;
    public File rootDir;
    /**
     * Package-private; DataDirectory reads it once in its constructor, so setCacheDir must run
     * before the context is built to take effect.
     */
    File cacheDir;

    private StorageLocations(final File rootDir, final File dataRoot)
            throws BufferFormatException {
        this.rootDir = rootDir;
        this.dataRoot = dataRoot;
        FileUtil.ensureDirectory(dataRoot);
        FileUtil.ensureDirectory(rootDir);
    }

    // The first call fixes the locations; later arguments are ignored.
    private static StorageLocations create(final File targetDir,
            final File dataDir) throws BufferFormatException {
        if (instance == null) {
            instance = new StorageLocations(targetDir, dataDir);
        }
        return instance;
    }

    public static StorageLocations forAppInfo(final PlatformSettings appInfo)
            throws BufferFormatException {
        if (appInfo == null) {
            final File baseDir = new File("ExampleApp");
            final File dataDir = new File(baseDir, "Roaming");
            return create(baseDir, dataDir);
        } else {
            return create(appInfo.getDataDir(), appInfo.getTempDir());
        }
    }

    public static synchronized StorageLocations getInstance() {
        if (instance == null) {
            try {
                forAppInfo((PlatformSettings) null);
            } catch (final IOException e) {
                // Folder-creation failures are rethrown unchecked.
                throw new BaseRuntimeException(e);
            }
        }
        return instance;
    }

    public final void setCacheDir(final File cacheDir) {
        this.cacheDir = cacheDir;
    }

    /**
     * The folder is not created here.
     */
    public final File getDefaultUserDir() {
        return new File(dataRoot, "defaultUser");
    }
}
