/*
 * Keeps local file entries keyed by Hash160 in three stores under one root: a "Map" disk cache of
 * LocalFile records, a "Small" disk cache of byte arrays, and a "Large" directory of files. Both
 * disk caches open lazily under a class-wide lock, and a FileSizeTracker counts the bytes used
 * against the ConfigFile limit. put and remove keep that count in step through each file's
 * evictable flag. cleanup uses CacheEntryFilter and CheckTask to choose files to delete, and
 * deleteStale removes large files the map does not know.
 */
package localcache;

import app.codec2.FileUtil;

import app.content.BlockLocalFile;
import app.content.BufferEncoder;
import app.content.ContentException;
import app.content.FileBusyException;
import app.content.LocalFile;

import app.solrira.AbortException;
import app.solrira.FileException;
import app.solrira.SafeCache;
import app.solrira.WrapperException;

import cache.CorruptionLogger;
import cache.MaintenanceTask;

import pool.TaskExecutor;

import serialization.ByteArraySerializer;

import app.cache5.DiskCache;

import app.cache.codec.ByteArrayCodec;

import hashing.Hash160;

import app.domain.DomainApplication;

import codec.ServerClock;

import store.content.SizedContent;

import protocol.BaseRuntimeException;

import rpc.errors.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import upload.protocol.UploadItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

public class LocalFileCache {
	private static final Logger log = LoggerFactory.getLogger(LocalFileCache.class);
	/**
	 * Static, so every instance serializes the lazy creation of its caches on the same monitor.
	 */
	private static final Object lock = new Object();

    private final File rootDir;
	private SafeCache<Hash160, LocalFile> mapCache;
	private DiskCache<Hash160, byte[]> smallCache;
	private final File largeDir;
	private final FileSizeTracker sizeTracker;

    public LocalFileCache(File rootDir, boolean clear) throws InterruptedException, FileException {
        super();
        this.rootDir = rootDir;
        largeDir = new File(rootDir, "Large");
        sizeTracker = new FileSizeTracker(this, largeDir, new ConfigFile(rootDir));
        // Deletion happens before either disk cache is opened, which the lazy getters guarantee at
        // this point.
        if (clear) {
            DiskCache.delete(new File(rootDir, "Map"), "Map");
            DiskCache.delete(new File(rootDir, "Small"), "Small");
            FileUtil.deleteMatching(largeDir, null);
        }
        largeDir.mkdirs();
    }

	private SafeCache<Hash160, LocalFile> getMapCache() {
        synchronized(lock) {
            if (mapCache == null)
                try {
                    DiskCache<Hash160, LocalFile> diskCache = new DiskCache<Hash160, LocalFile>(new CorruptionLogger(), new File(rootDir, "Map"), "Map", new ByteArraySerializer(), new BufferEncoder(this));
                    // Maintenance is scheduled only when the map cache is first created.
                    MaintenanceTask.schedule(TaskExecutor.instance, diskCache);
                    mapCache = new SafeCache<Hash160, LocalFile>(diskCache);
                } catch (FileException e) {
                    throw new BaseRuntimeException(e);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before wrapping, so callers can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                    throw new BaseRuntimeException(e);
                }
        }
    	return mapCache; 	
    }

    private LocalFile getIfValid(Hash160 h) {
        LocalFile f = getMapCache().get(h);
        // An entry stored under a key other than its own name is dropped and reported as absent.
        if (f != null && !f.getName().equals(h)) {
            log.warn("Localfile had wrong hash: " + h + ", " + f.getName());
            getMapCache().remove(h);
            f = null;
        }     
        return f;
    }
    	
	public final LocalFile get(SizedContent desc) {
		LocalFile ret = getIfValid(desc.getKey());
		
		// If BlockLocalFile, load it from its file first
		if (ret instanceof BlockLocalFile)
            try {
                ((BlockLocalFile)ret).loadFromFile();
            } catch (IOException e) {
                // A failed load is only logged, and the entry is still returned.
                log.warn("get", e);
            }
		
		return ret;
	}

    public final DiskCache<Hash160, byte[]> getSmallCache() {
        synchronized(lock) {
            if (smallCache == null)
                try {
                    smallCache = new DiskCache<Hash160, byte[]>(new CorruptionLogger(), new File(rootDir, "Small"), "Small", new ByteArraySerializer(), new ByteArrayCodec(), (byte) 0);
                    // Caps the small cache's file size at 10 << 20, which is 10,485,760 bytes.
                    smallCache.setMaxFileSize(10<<20);
                } catch (FileException e) {
                    throw new BaseRuntimeException(e);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new BaseRuntimeException(e);
                }
        }
    	return smallCache; 	
    }
    	
	public final void put(LocalFile file) {
        assert( Thread.holdsLock( file ) );
        // The caller must hold the file's monitor. The size is counted only on the file's first
        // move to evictable while complete, so repeated puts of the same file do not add it twice.
        if (!file.isEvictable() && file.isComplete()) {
            file.setEvictable(true);
            sizeTracker.adjust(file.getDiskSize());
        }
        getMapCache().put(file.getName(), file);
    }
	
    public final FileSizeTracker getSizeTracker() {
		return sizeTracker;
	}
    
	public final void cleanup(Set<Hash160> keep, long size) throws IOException, InterruptedException {
		try {
			// The target number of bytes to free is the larger of size and, when usage exceeds the
			// limit, the amount above four fifths of that limit; with a limit of 5,000 and usage
			// of 6,000 the excess is 6,000 - 4,000 = 2,000.
			long[] remSize = {Math.max(sizeTracker.getSize() > sizeTracker.config.getMaxBytes() ? sizeTracker.getSize() - (sizeTracker.config.getMaxBytes()/5)*4 : 0, size)};
			ArrayList<Hash160> remove = new ArrayList<Hash160>();
			long now = ServerClock.currentTime();
			// Needed files touched within the last 24 hours of server time are not checked.
			final long twentyFourHours = 24*60*60*1000;
            // Find out how much would need to be removed
			ArrayList<CheckTask> parts = new ArrayList<CheckTask>();
            getMapCache().visit( new CacheEntryFilter(this, remove, remSize, now - twentyFourHours, keep, parts ));
            for (CheckTask task: parts) {
                LocalFile file = task.file;
                // Blocks until the CheckTask completes. A null result clears the needed mark, a
                // non-empty one sends its items for upload, and either way the file is requeued.
                UploadItem[] items = task.awaitResult();

                if (items == null) {
                    try {
                        file.setNeeded( false );
                    } catch (ContentException e) { }
                } else {
                    try {
                        if (items.length > 0 )
                            DomainApplication.getCache().getDispatcher()
                                .uploadFiles("CheckNeededDispatcher", false, items);
                    } catch (ContentException e) { }
                }
                file.requeue();
            }
			// Each hash is looked up again, so entries gone or renamed since the visit yield null
			// and remove skips them, and busy files are left in place.
			for(Hash160 h: remove) {
                try {
                    remove(getIfValid(h));
                } catch (FileBusyException e) { }
			}
		} catch (WrapperException x) {
			throw (IOException)new IOException().initCause(x);
		} catch (RemoteException f) {
			throw new RuntimeException(f);
        }
    }

    /**
     * Delete files in the large directory that have no entry in the map cache
     */
    public final void deleteStale(boolean assumeOnlyGarbage) {
        boolean changed = false;
        File[] list = largeDir.listFiles();
        if (list!=null) {
            // With now set one minute ahead of the clock, an unmapped file is deleted if it was
            // modified more than 60,000,000 ms before now, if its modification time lies beyond
            // now, or if assumeOnlyGarbage is set.
            long now = System.currentTimeMillis()+60000;
            long recent = now - 60000000L;
            SafeCache<Hash160, LocalFile> map = getMapCache();
            for (File file: list) {
                if (isValidName(map, file.getName())) {
                    long modif = file.lastModified();
                    if (modif < recent || modif > now || assumeOnlyGarbage)
                        changed |= file.delete();
                }
            }
            // Any deletion makes the cached total stale, so it is reset for a full recount.
            if (changed)
                sizeTracker.reset();
        }
    }

    /**
     * Returns true when the name is not a key in the map, including names Hash160 cannot parse, so
     * such files count as deletable.
     */
    private static boolean isValidName(SafeCache<Hash160, LocalFile> map, String name)  {
        boolean ret = true;
        try {
            if (map.contains(new Hash160(name)))
                ret = false;
        } catch (IllegalArgumentException e) {
            // Not a valid hash: Delete
        }
        return ret;
    }

    public final void remove(LocalFile lf) throws FileBusyException {
        if (lf != null) {
            // The size is read before the file is deleted. It is subtracted only if the file was
            // counted as evictable, and clearing that flag keeps a second remove from subtracting
            // again.
            long size = lf.getDiskSize();
            lf.deleteFile();
            if (lf.isEvictable()) {
                sizeTracker.adjust(-size);
                lf.setEvictable(false);
            }
            // A still-valid entry stays in the map without its file, and any other entry is
            // removed.
            if (lf.isValid())
                getMapCache().put(lf.getName(), lf);
            else
                getMapCache().remove(lf.getName());
        }
    }

    public final File getLargeDir() {
		return largeDir;
	}

    public final void removeQuietly(LocalFile lf) {
        try {
            remove(lf);
        } catch (FileBusyException e) {
        }
    }

    public final void trim() throws IOException, InterruptedException {
        try {
            getSmallCache().compact(0.7);
        } catch (WrapperException e) {
            // WrapperException and FileException are wrapped as IOException, while AbortException
            // becomes unchecked.
            throw (IOException)new IOException().initCause(e);
        } catch (FileException e) {
            throw (IOException)new IOException().initCause(e);
        } catch (AbortException f) {
            throw new RuntimeException(f);
        }
    }

    public final void close() {
        if (mapCache!=null)
            mapCache.close();
        // Only stores that were opened are touched, and the small cache is cleared rather than
        // closed.
        if (smallCache != null)
            smallCache.clear();
    }
}
