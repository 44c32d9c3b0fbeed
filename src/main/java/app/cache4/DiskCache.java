package app.cache4;

import app.solrira.FileException;
import app.solrira.WrapperException;
import callbacks2.AbstractContent;
import flags.Flags;
import hashing.Hash160;
import localcache.FileSizeTracker;
import localcache.LocalFileCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import pool.TaskExecutor;
import protocol.CacheFullException;
import protocol.TransferException;
import storage.DataDirectory;
import store.content.Content;
import torrent.cache.UploadCache;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * This is a local cache. The cache has a maximum size; when it is exceeded,
 * files are evicted to make room for new ones.
 * 
 * <p>
 * This class delegates metadata to a {@link LocalFileCache}.
 * Raw data blocks are stored by an {@link UploadCache} together with upload data.
 */
public class DiskCache {

  /** Local cache logger. */
  static final Logger log = LoggerFactory.getLogger(DiskCache.class);

  /** Guards trimming and eviction. */
  private final Object lock = new Object();

  /** The local file index. */
  private final LocalFileCache index;

  /** The underlying block store, shared with uploads. */
  private final UploadCache backend;

  /** Weak references. */
  private final Map<Content, WeakReference<AbstractContent>> entries;

  /** Variable keeping count of the number of accesses to the cache. */
  private int accessCount;


  /**
   * Constructor. Construct a new disk cache.
   *
   * @param sets The data directory.
   * @param cacheStore The underlying cache implementation.
   *
   * @throws InterruptedException
   * @throws FileException
   */
  public DiskCache(DataDirectory sets, UploadCache cacheStore) throws InterruptedException, FileException {

    this.index = new LocalFileCache(sets.getLocalDir(), Flags.debugTrace && !Flags.slowMode);
    this.backend = cacheStore;
    this.entries = new HashMap<Content, WeakReference<AbstractContent>>();

    // First cleanup runs after 10 × 60 × 1000 = 600,000 ms. The task then reschedules itself. No
    // cleanup is scheduled in debug trace mode.
    if (!Flags.debugTrace)
      TaskExecutor.instance.submitAfter(10 * 60 * 1000, new CacheCleanupTask(this));
  }


  /**
   * Trims the cache when the local and piece caches together exceed the maximum size.
   *
   * @throws IOException
   * @throws InterruptedException
   * @throws WrapperException
   */
  protected final void trim() throws IOException, InterruptedException, WrapperException {
    synchronized(lock) {
      FileSizeTracker fst = index.getSizeTracker();
      long maxSize = fst.config.getMaxBytes();
      long localCacheSize = fst.getSize();
      long cacheSize = backend.getSpaceUsed();

      // Example: max 1000, local 700, piece cache 500 gives an excess of 200. Halved to 100, the
      // piece cache limit is set to 400 and then restored, and 100 bytes are evicted locally.
      long amount = localCacheSize + cacheSize - maxSize;
      if (amount > 0) {
        // Shrink the piece cache by half the excess, then restore its maximum size.
        amount = amount / 2;
        long savedSize = backend.getCacheSize();
        // Math.max keeps the temporary limit from going negative when the excess exceeds the piece
        // cache usage.
        backend.setMaxSize(Math.max(0, cacheSize - amount));
        backend.setMaxSize(savedSize);

        // Only clean some files
        evict(amount, false);
      }
    }
  }


  /**
   * Enforces that there's no more than maximum size in the cache. If there more
   * than this it will incrementally prune the cache to ensure the size limit
   * isn't exceeded.
   *
   * @throws CacheFullException
   * @throws InterruptedException
   * @throws IOException
   */
  public final void enforceLimit() throws CacheFullException, IOException, InterruptedException {
    try {
      synchronized(lock) {
        // A negative free amount is the overflow. Eviction targets exactly that many bytes before
        // stale deletion is tried.
        long localSize = index.getSizeTracker().getFree();

        if (localSize < 0) { // No room. Clean up some space!
          log.info("Cleaning cache");
          // Only clean some files
          evict(-localSize, false);

          localSize = index.getSizeTracker().getFree();
          if (localSize < 0) {
            // If that wasn't enough, try with deleting out of date files
            index.deleteStale(Flags.debugTrace);
            // See if we are still full, if so, fail.
            localSize = index.getSizeTracker().getFree();
            if (localSize < 0) {
              throw new CacheFullException(index.getSizeTracker().getSize(), 
                  index.getSizeTracker().config.getMaxBytes());
            }
          }          
        }
      }
    }
    catch (WrapperException e) {
      // initCause returns Throwable, hence the cast. This keeps the thrown types to those
      // declared.
      throw (IOException) new IOException().initCause(e);
    }
  }

  /**
   * Makes room before content is imported. A full cache is reported as a TransferException, so
   * the caller stores the content directly instead.
   */
  public final void prepare() throws TransferException, IOException, InterruptedException {
    try {
      enforceLimit();
    } catch (CacheFullException e) {
      throw new TransferException(e.getMessage(), e);
    }
  }

  /**
   * Evicts files for about the specified size in bytes.
   * 
   * @param size
   *          Amount of space to clean, in bytes.
   * @param allFiles
   *          If true, resets the size tracker afterwards.
   *
   * @throws IOException
   * @throws InterruptedException
   */
  private final void evict(long size, boolean allFiles) throws IOException, InterruptedException {
    // Zero or negative sizes do nothing.
    if (size > 0) {
      synchronized(lock) {
        // Lock order is lock, then this. Code holding only this must never wait for lock, or the
        // two orders could deadlock.
        synchronized (this) {
          this.purgeCleared();
          // Cleared references are purged first, so only keys of still-referenced contents reach
          // index.cleanup.
          HashSet<Hash160> keys = new HashSet<Hash160>();
          for (Content c : entries.keySet()) {
            keys.add(c.getKey());
          }
          index.cleanup(keys, size);
        }
        if (allFiles) {
          this.index.getSizeTracker().reset();
        }
      }
    }
  }

  /**
   * Retrieve an entry for the given content.
   *
   * @param content The content.
   *
   * @return The specified entry.
   */
  public final synchronized AbstractContent getOrCreate(Content content) {
    // A missing key and a cleared reference are both a miss. A live hit only refreshes its
    // descriptor and is not counted.
    WeakReference<AbstractContent> entry = entries.get(content);
    AbstractContent result = (entry == null) ? null : entry.get();

    if (result == null) {
      countAccess();

      result = AbstractContent.create(backend, index, content);
      entries.put(content, new WeakReference<AbstractContent>(result));
    }
    else
      result.updateDescriptor(content);

    return result;
  }


  /**
   * Counts the accesses to the cache.
   */
  private synchronized void countAccess() {
    // Purge cleared entries once the count passes 1000
    if (accessCount++ >= 1000) {
      // Post-increment means the purge runs on the 1001st miss: calls 1 to 1000 see 0 to 999.
      accessCount = 0;
      this.purgeCleared();
    }
  }


  /**
   * Scans for entries that have been released and clears them out.
   */
  private synchronized void purgeCleared() {
    // Scan for entries that have been killed
    Iterator<WeakReference<AbstractContent>> i = this.entries.values()
      .iterator();
    while (i.hasNext()) {
      WeakReference<AbstractContent> ref = i.next();
      if (ref.get() == null) {
        // Removing through the iterator avoids ConcurrentModificationException.
        i.remove();
      }
    }
  }


  /**
   * Closes the local file index.
   */
  public final void flush() {
    index.close();
  }


  /**
   * Closes the cache: deletes stale files, evicts all files, trims the
   * local file index and cleans up the backend.
   *
   * @throws InterruptedException
   * @throws IOException
   */
  public final void close() throws IOException, InterruptedException {
    // Order: stale files first, then evict everything and reset the size tracker, then trim the
    // index, then clean the backend. Long.MAX_VALUE stands for an unlimited eviction target.
    index.deleteStale(false);
    evict(Long.MAX_VALUE, true);
    index.trim();
    backend.cleanup();
  }


  /**
   * Brings the local file index in line with the disk after login: large files without an index
   * entry are deleted and the small store is compacted.
   */
  public final void sync() throws IOException, InterruptedException {
    synchronized(lock) {
      index.deleteStale(false);
      index.trim();
    }
  }


  public final UploadCache getBackend() {
    return backend;
  }


  public final synchronized boolean contains(Content content) {
    // True also for entries whose reference was cleared but not yet purged.
    return entries.containsKey(content);
  }

}
