/*
 * Caches the bytes used by the small cache plus the files directly in one directory, computing the
 * total on first demand and marking it unknown with -1.
 */
package localcache;

import app.solrira.WrapperException;

import java.io.File;

public final class FileSizeTracker {
    private final LocalFileCache owner;
    private final File dir;
    public final ConfigFile config;
    private long cachedSize;

    public FileSizeTracker(LocalFileCache owner, File dir, ConfigFile config) {
        this.owner = owner;
        this.dir = dir;
        this.config = config;
        this.cachedSize = -1;
    }

    public final synchronized long getSize() throws WrapperException {
        if (cachedSize == -1) {
            long size = owner.getSmallCache().getSizeBytes();
            File[] files = dir.listFiles();
            if (files != null) {
                for(File f: files)
                    size += f.length();
            }
            cachedSize = size;
        }
        return cachedSize;
    }

    public final synchronized void adjust(long add) {
        // Adjustments made while the total is unknown are dropped, since the next full count
        // includes them anyway.
        if (cachedSize >= 0)
            cachedSize += add;
    }

    public final long getFree() throws WrapperException {
        // Can go negative when usage exceeds the configured limit.
        return config.getMaxBytes() - getSize();
    }

    public final synchronized void reset() {
        cachedSize = -1;
    }
}
