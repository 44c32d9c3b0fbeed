/*
 * Decides where the data folder lives and derives its subfolders. The constructor takes a stored
 * path or falls back to Data/ under the root, and init must then run to create a default folder
 * and persist its path. Temp, upload and download folders share one resolved temp location, while
 * the local folder sits under the cache directory when one was known at construction. stop,
 * registered as a shutdown hook, deletes matching entries under Export.
 */
package storage;

import app.codec2.BufferFormatException;
import app.codec2.FileUtil;
import app.platform.PlatformSettings;
import async.Stoppable;
import settings.StorageSettings;

import java.io.File;
import java.io.IOException;
import java.util.Random;

public class DataDirectory implements Stoppable {

    /**
     * Other methods pick entries by index: 1 is Temp/, 3 is Local2/, 6 is Meta/ and 7 is
     * Machine.dat, so reordering the array moves those folders.
     */
    public static final String[] DEFAULT_SUBDIRS = { "Log/", "Temp/",
            "HeapDumps/", "Local2/", "SyncDB/", "SyncDB3",

            "Meta/", "Machine.dat"
    };

    private static final Random RANDOM = new Random();

    private boolean usingDefaultDir = false;

    private final StorageLocations storage;

    private final PlatformSettings appInfo;

    private final SettingsStore settingsStore;

    private File dataDir;
    private File localDir;

    public DataDirectory(final StorageLocations storage,
            final SettingsStore settingsStore, final PlatformSettings appInfo) {
        assert appInfo != null;
        this.storage = storage;
        this.appInfo = appInfo;
        this.settingsStore = settingsStore;

        final String path = settingsStore.getGeneralSettings().getPath();
        if (path != null)
        {
            // A stored path wins. Otherwise the default Data folder is used and flagged so
            // init can persist it.
            this.dataDir = new File(path);
        } else
        {
            this.dataDir = new File(storage.rootDir, "Data/");
            this.usingDefaultDir = true;
        }

        // cacheDir is captured once here, so a later StorageLocations.setCacheDir does not move
        // this instance's local folder.
        this.localDir = storage.cacheDir;
    }

    /**
     * @return the blob directory inside the local directory
     */
    /**
     * The data folder itself.
     */
    public final File getPath() {
        return this.dataDir;
    }

    public final File getBlobDir() {
        return new File(getLocalDir(), "Blob");
    }

    /**
     * Settles the data directory while it is still the default one: creates it and stores its path in the settings.
     * 
     * @return true if the data directory holds the machine file or is empty
     * @throws BufferFormatException
     */
    public final boolean init() throws BufferFormatException {
        // Runs only while the default folder is still in use; afterwards init just checks the
        // folder's contents.
        if (this.usingDefaultDir)
        {
            File dir = this.dataDir;
            if (!dir.exists())
            {
                final String tempPath = this.settingsStore
                        .getGeneralSettings().getTempPath();
                // A stored tempPath is taken only when the default folder is missing and the path
                // differs from it; it is then cleared so it is used only once.
                if ((tempPath != null)
                        && !(new File(tempPath)).equals(this.dataDir)) {
                    // a stored path that differs from the default is used instead
                    dir = new File(this.settingsStore.getGeneralSettings()
                            .getTempPath());
                    this.settingsStore.getGeneralSettings().clearTempPath();
                }
            }
            FileUtil.ensureDirectory(dir);
            this.settingsStore.getGeneralSettings().setPath(
                    dir.getAbsolutePath());
            // Saving right away means the next start finds the path in the settings and skips this
            // block.
            this.settingsStore.save();
            this.dataDir = dir;
            this.usingDefaultDir = false;
        }

        final File dir = this.dataDir;
        boolean ok = (new File(dir, "Machine.dat")).isFile();

        // Without the machine file the folder passes only when it exists and is empty. dir.list()
        // returns null for a missing folder or an I/O error, which counts as failure.
        if (!ok) {
            final String[] children = dir.list();
            ok = ((children != null) && (children.length == 0));
        }

        return ok;
    }

    public final File getMetaDir() throws BufferFormatException {
        return FileUtil
                .ensureDirectory(new File(this.dataDir, DEFAULT_SUBDIRS[6]));

    }

    public final File getMachineFile() {
        return new File(this.dataDir, DEFAULT_SUBDIRS[7]);
    }

    /**
     * @return the local directory, below the cache directory if one is set, else below the data directory
     */
    public final File getLocalDir() {
        final File parent = (this.localDir != null) ? this.localDir
                : this.dataDir;
        return new File(parent, DEFAULT_SUBDIRS[3]);
    }

    public final File getIndicesDir() throws BufferFormatException {
        return FileUtil.ensureDirectory(new File(this.dataDir, "Indices/"));
    }

    public final File getDownloadDir() throws BufferFormatException {
        File dir;
        dir = FileUtil.ensureDirectory(resolveTempDir());
        dir = FileUtil.ensureDirectory(new File(dir, "Download"));
        return dir;
    }

    public final File getTempDir() throws BufferFormatException {
        return FileUtil.ensureDirectory(resolveTempDir());

    }

    /**
     * Priority: the platform's temppath setting, then the stored uploadPath, then Temp/ inside the
     * data folder.
     */
    private File resolveTempDir() {
        File dir;
        final String path = this.appInfo.getSetting("temppath");
        if (path == null) {
            final StorageSettings strSettings = this.settingsStore
                    .getGeneralSettings();
            if (strSettings.getUploadPath() == null) {
                dir = new File(this.dataDir, DEFAULT_SUBDIRS[1]);
            } else {
                dir = new File(strSettings.getUploadPath());

            }
        } else {
            dir = new File(path);
        }
        return dir;
    }

    public final File createTempFile(final String suffix) throws IOException {
        final File dir = FileUtil.ensureDirectory(resolveTempDir());
        // Names are a random int in hex plus the suffix; for example, -1 gives ffffffff-suffix.
        // createNewFile returns false when the name already exists, so the loop retries with a new
        // number.
        File file = new File(dir, Integer.toHexString(RANDOM
                .nextInt()) + "-" + suffix);
        while (!file.createNewFile()) {
            file = new File(dir, Integer.toHexString(RANDOM
                    .nextInt()) + "-" + suffix);
        }
        return file;
    }

    public final File getUploadDir() throws BufferFormatException {
        File dir;
        dir = FileUtil.ensureDirectory(resolveTempDir());
        dir = FileUtil.ensureDirectory(new File(dir, "Upload"));
        return dir;
    }

    public final void cleanExports() {
        FileUtil.deleteMatching(new File(resolveTempDir(), "Export"),
                new ExportFilter(this));
    }

    @Override
    public final void stop() {
        this.cleanExports();
    }
}
