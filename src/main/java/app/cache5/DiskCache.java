/*
 * Append-only key-value store on disk. Each put appends a record to rolling segment files and
 * points a hash-keyed index at its offset, and each record keeps the offset of the previous head
 * for the same hash, forming a chain that lookups walk backwards. Removal appends a HeaderRecord
 * tombstone the same way. Reads and writes take the shared access lock, then the object monitor,
 * and check that the store is open. CacheCompactor calls collectEntries, rewriteEntry,
 * updateCounts and syncMarker back on this class, while repair and close replace or null the index
 * and data file fields every other method reads.
 */
package app.cache5;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import app.cache.api.Cursor2;
import app.cache.api.EntryVisitor;
import app.cache.api.KeyValueStore;
import app.cache.codec.Codec;
import app.cache.meta.MetaStore;
import app.cache.persist.PersistentCache;
import app.cache.persist.SharedLock;
import app.filecache.DbFileMigrator;
import app.filecache.DirectoryLock;
import app.filecache.FilePool;
import app.filecache.MissingDataFileException;
import app.filecache.RollingFileStore;
import app.filecache.TruncatedFileException;
import app.indexcache.IndexFile;
import app.indexcache.IndexScanVisitor;
import app.indexcache.IndexStats;
import app.solrira.AbortException;
import app.solrira.ErrorHandler;
import app.solrira.FileException;
import app.solrira.ListenerException;
import app.solrira.NoOpErrorHandler;
import app.solrira.ProcessingException;
import app.solrira.SolriraException;
import app.solrira.UnexpectedException;
import app.solrira.WrappedException;
import app.solrira.WrapperException;
import lombok.SneakyThrows;
import app.record.ChecksumRecord;
import app.record.CodecWrapper;
import app.record.DataRecord;
import app.record.Hashing;
import app.record.HeaderRecord;
import app.record.Record;
import app.record.RecordRef;

public class DiskCache<K, V> implements KeyValueStore<K, V> {

    private static final Logger logger = LoggerFactory.getLogger(DiskCache.class);

    /**
     * Kept for the lifetime of the store and passed to openFiles again on repair.
     */
    private final FilePool bufferPool;
    /**
     * Set by closeWith; from then on checkOpen throws it.
     */
    private WrapperException closedError;
    private AbortException fatalError;

    protected IndexFile index;
    RollingFileStore dataFile;
    /**
     * Non-null while a compaction runs; compact uses it to allow only one run at a time.
     */
    private CacheCompactor<K> compactor;
    private MetaStore slotAllocator;
    private DirectoryLock lockFile;

    /**
     * Selects ChecksumRecord over plain DataRecord in putEntry; the constructor sets it to true.
     */
    private boolean flatEntries;

    final Codec<K> keyCodec;
    final Codec<V> valueCodec;

    ErrorHandler errorHandler;
    Hashing entryFormat;
    /**
     * Segment size for the first open; afterwards compact reads it as the compactor's batch byte
     * budget.
     */
    private int maxFileSize;

    SharedLock accessLock;

    /**
     * Read only by assertions: compact expects true, trimFile expects false.
     */
    private boolean writesAllowed;

    public DiskCache(File rootDir, String dbName,
                     Codec<K> keyCodec, Codec<V> valueCodec)
            throws InterruptedException, FileException {
        this(new NoOpErrorHandler(), rootDir, dbName, keyCodec, valueCodec);
    }

    public DiskCache(ErrorHandler errorHandler, File rootDir, String dbName,
                     Codec<K> keyCodec, Codec<V> valueCodec)
            throws InterruptedException, FileException {
        // Uses 10 MiB segments.
        this(new Hashing(), errorHandler, rootDir, dbName, keyCodec, valueCodec, 10 * 1024 * 1024);
    }

    public DiskCache(ErrorHandler errorHandler, File rootDir, String dbName,
                     Codec<K> keyCodec, Codec<V> valueCodec, byte compress)
            throws InterruptedException, FileException {
        // Uses 100 MiB segments instead of the 10 MiB of the other constructors.
        this(new Hashing(), errorHandler, rootDir, dbName, keyCodec, valueCodec, 100 * 1024 * 1024);
    }

    private DiskCache(Hashing entryFormat, ErrorHandler errorHandler, File rootDir, String dbName,
                      Codec<K> keyCodec, Codec<V> valueCodec, int defaultFileSize)
            throws InterruptedException, FileException {

        // An assert, so it is only checked when assertions are enabled.
        assert !Character.isDigit(dbName.charAt(dbName.length() - 1)) : "last character must not be a digit";

        File folder = new File(rootDir, dbName);
        // mkdir succeeds only when the folder did not exist yet, so migration runs for a newly
        // created folder.
        if (folder.mkdir()) {
            DbFileMigrator migrator = new DbFileMigrator(rootDir, dbName);
            migrator.migrate(folder);
        }
        this.writesAllowed = true;
        // The directory lock is taken before any file is opened.
        this.lockFile = new DirectoryLock(folder);

        this.flatEntries = true;
        this.errorHandler = errorHandler;
        this.entryFormat = entryFormat;
        this.accessLock = new SharedLock();
        this.bufferPool = new FilePool();
        this.maxFileSize = defaultFileSize;
        this.keyCodec = new CodecWrapper<>(keyCodec);
        this.valueCodec = new CodecWrapper<>(valueCodec);
        try {
            int i = this.maxFileSize;
            openFiles(folder, i, this.bufferPool);
        } catch (Throwable e) {
            try {
                this.lockFile.release();
            } catch (FileException ignored) {
            }
            throw e;
        }
    }

    @SuppressWarnings("unused")
    public final void setMaxFileSize(int size) {
        // After construction this changes only the compactor's batch size; repair reuses the data
        // file's own segment size.
        maxFileSize = size;
    }


    public final void disallowWrites() {
        writesAllowed = false;
    }

    public final void compact()
            throws InterruptedException, FileException, WrapperException, AbortException {
        // Default threshold: compaction starts only when the fill ratio is below 0.6.
        compact(0.6);
    }

    public final void compact(double fillRatio)
            throws InterruptedException, FileException, WrapperException, AbortException {
        CacheCompactor<K> c;
        assert this.writesAllowed;
        // Claims the single compactor slot under the monitor; a concurrent caller finds it taken
        // and returns at once.
        synchronized (this) {
            if (this.compactor == null) {
                // startCompaction returns null when the ratio is at or above the threshold, so the
                // slot stays empty and nothing runs.
                c = startCompaction(fillRatio, this.maxFileSize);
                compactor = c;
            } else {
                c = null;
            }
        }
        if (c == null) {
            return;
        }
        try {
            c.compact();
            synchronized (this) {
                // Drops index entries that point below the data file's first remaining offset
                // after segments were retired.
                IndexFile iFile = index;
                RollingFileStore dataFile = this.dataFile;
                if (iFile != null && dataFile != null) {
                    iFile.removeOlderThan(dataFile.firstOffset());
                }
            }
        } finally {
            // Frees the slot even when compaction threw, so a later call can start a new run.
            synchronized (this) {
                this.compactor = null;
            }
        }
    }

    private synchronized CacheCompactor<K> startCompaction(final double fillRatioThreshold,
                                                           final int batchSize)
            throws WrapperException, AbortException {
        checkHealthy();
        // Example: ratio 0.5 with threshold 0.6 builds a compactor; 0.6 or more returns null.
        return (getFillRatio() < fillRatioThreshold)
                ? new CacheCompactor<>(errorHandler,
                keyCodec, this,
                fillRatioThreshold, null, batchSize)
                : null;
    }

    private void openFiles(File rootDir, long fileSize, FilePool bufferPool)
            throws FileException {
        // After each WrappedException the index and data files are deleted, and opening is tried
        // again.
        while (true) {
            try {
                PersistentCache<K, V> hPersistentCache = new PersistentCache<>(errorHandler, entryFormat,
                        rootDir, fileSize, bufferPool);
                // The three fields are set together, and only after PersistentCache opened without
                // error.
                dataFile = hPersistentCache.journal;
                index = hPersistentCache.store;
                slotAllocator = hPersistentCache.index;
                return;
            } catch (WrappedException e) {
                deleteFiles(lockFile, rootDir);
            }
        }
    }

    final Collection<RecordRef> collectEntries(ErrorHandler errorHandler,
                                               int segment, long[] nextOffset, int maxBytes)
            throws FileException, WrappedException, MissingDataFileException {

        ArrayList<RecordRef> result = null;
        // Compaction paths (collectEntries, rewriteEntry) use acquire(false); put, lookups and
        // remove use acquire(true).
        accessLock.acquire(false);
        try {
            synchronized (this) {
                result = new ArrayList<>();
                long pos = nextOffset[0];
                // The cursor is reset to -1 first; EntryCollector writes a resume offset only when
                // the batch fills, so -1 after the call means the segment is done.
                nextOffset[0] = -1;
                dataFile.scanSegment(segment, pos, errorHandler,
                        new EntryCollector(this, maxBytes, nextOffset, result));
            }
        } catch (ListenerException e) {
            // Handler failures are rethrown unchecked.
            throw new RuntimeException(e);
        } finally {
            accessLock.release();
        }
        return result;
    }

    final boolean rewriteEntry(DataRecord entry, long pos)
            throws FileException, WrapperException, AbortException, ProcessingException {
        accessLock.acquire(false);
        boolean z = false;
        try {
            synchronized (this) {
                checkHealthy();
                // Only a record still newest for its key is copied; putEntry appends it with the
                // current index head as previous offset, so reads find the copy first.
                if (verifyEntry(entry, pos)) {
                    entry.prevOffset = 0;
                    putEntry(entry.key, entry.data);
                    z = true;
                }
            }
        } finally {
            accessLock.release();
        }
        return z;
    }

    /**
     * Returns whether the entry at {@code pos} is still the newest one for its key.
     */
    @SneakyThrows(WrappedException.class)
    boolean verifyEntry(Record e, long pos)
            throws FileException, ProcessingException {
        byte[] key = e.key;
        int keyHash = Hashing.hash(key);
        long indexPos = this.index.get(keyHash);
        // Walks from the index head toward older offsets until pos is reached. Example: pos 500,
        // head 900 holds another key with the same hash and previous offset 500, so the walk
        // reaches 500 and returns true.
        while (pos != indexPos) {
            // An offset past the index head means the record is newer than anything indexed; after
            // logging index statistics the index is pointed at pos and the record counts as
            // current.
            if (pos > indexPos) {
                IndexFile iFile = this.index;
                long[] max = {Long.MIN_VALUE};
                long[] min = {Long.MAX_VALUE};
                String[] found = {""};
                iFile.map.forEach(new IndexScanVisitor(iFile, max, min, keyHash, found, pos));
                String stats = "Min: " + min[0] + ", max: " + max[0] + ", entries: " + iFile.map.usedBytes()
                        + ", found: " + found[0];
                logger.error("Unreferenced entry found at "
                        + pos + " while iterating through "
                        + this + " with index " + stats);
                index.put(keyHash, pos, e instanceof DataRecord);
                return true;
            }
            try {
                Record entry = this.dataFile.readAt(indexPos);
                if (entry.matchesKey(key)) {
                    // a newer entry for the same key exists
                    return false;
                }
                indexPos = entry.prevOffset;
            } catch (app.filecache.FileException e2) {
                // pos cannot be reached from the head; relocate then counts the record as
                // obsolete.
                throw new ProcessingException("Entry " + Arrays.toString(key) + " at pos " + pos + " is not in link chain");
            } catch (MissingDataFileException e3) {
                // When the segment being read is missing, the record is treated as current.
                errorHandler.onJournalError(e3);
                return true;
            }
        }
        return true;
    }

    @Override
    public final void put(K key, V value)
            throws FileException, WrapperException, AbortException, UnexpectedException {
        // Encodes key and value under both locks, then appends through putEntry.
        accessLock.acquire(true);
        try {
            synchronized (this) {
                byte[] keyBytes = keyCodec.encode(key);
                byte[] valueBytes = valueCodec.encode(value);
                putEntry(keyBytes, valueBytes);
            }
        } finally {
            accessLock.release();
        }
    }

    private void putEntry(byte[] keyBytes, byte[] valueBytes)
            throws FileException, WrapperException, AbortException {
        DataRecord record = null;
        checkHealthy();
        int keyHash = Hashing.hash(keyBytes);
        // The current head for this hash, or -1 if none, becomes the new record's previous offset,
        // linking it into the chain.
        long lastPos = index.get(keyHash);
        if (flatEntries) {
            record = new ChecksumRecord(keyBytes, valueBytes, lastPos);
        } else {
            record = new DataRecord(keyBytes, valueBytes, lastPos);
        }
        try {
            // The index moves to the new offset only after the append returned it.
            long newPos = this.dataFile.append(record);
            index.put(keyHash, newPos, record instanceof DataRecord);
        } catch (MissingDataFileException e) {
            throw new RuntimeException(e);
        } catch (app.filecache.FileException e2) {
            throw new RuntimeException(e2);
        }
    }

    @Override
    public final boolean containsKey(K key)
            throws FileException, WrapperException, UnexpectedException {
        boolean z = false;
        accessLock.acquire(true);
        try {
            synchronized (this) {
                checkOpen();
                // Counted as a get in lookup and as a contains here; false for a tombstone, a
                // missing key or a failed read.
                DataRecord entry = lookup(key);
                index.stats.contains++;
                if (entry != null) {
                    z = true;
                }
            }
        } finally {
            accessLock.release();
        }
        return z;
    }

    public final boolean isCurrent(K key)
            throws WrapperException, UnexpectedException {
        boolean z = true;
        accessLock.acquire(true);
        try {
            synchronized (this) {
                checkOpen();
                byte[] keyBytes = keyCodec.encode(key);
                int keyHash = Hashing.hash(keyBytes);
                // True when the indexed offset for the key's hash is at or beyond the data file's
                // first offset.
                z = index.get(keyHash) >= this.dataFile.firstOffset();
            }
        } finally {
            accessLock.release();
        }
        return z;
    }


    @Override
    public final V get(K key)
            throws FileException, WrapperException, UnexpectedException {
        V v = null;
        // lookup takes the locks itself; decoding runs outside them.
        DataRecord e = lookup(key);
        if (e == null) {
            return null;
        }
        v = valueCodec.decode(e.data, 0);
        return v;
    }


    private DataRecord lookup(K key)
            throws FileException, WrapperException, UnexpectedException {
        DataRecord result = null;

        accessLock.acquire(true);
        try {
            synchronized (this) {
                checkOpen();
                index.stats.gets++;
                byte[] keyBytes = keyCodec.encode(key);
                int keyHash = Hashing.hash(keyBytes);
                long pos = index.get(keyHash);
                // -1 from the index means nothing was stored under this hash.
                if (pos == -1) {
                    return null;
                }
                try {
                    Record entry = findEntry(pos, keyBytes);
                    // only return DataRecords
                    result = (entry instanceof HeaderRecord) ? null : (DataRecord) entry;
                } catch (MissingDataFileException e0) {
                    // For a missing segment the error handler decides; if it throws
                    // WrappedException the store is repaired, and null is returned either way.
                    try {
                        errorHandler.onJournalError(e0);
                    } catch (WrappedException e12) {
                        try {
                            repair();
                        } catch (AbortException ignored) {
                        }
                    }
                }
            }
        } finally {
            accessLock.release();
        }

        return result;
    }

    /**
     * Follows the chain of entries backwards from {@code p} until one matches {@code key}.
     */
    private Record findEntry(long p, byte[] key)
            throws FileException, WrapperException, MissingDataFileException {
        Record r = null;
        try {
            int loopCounter = 10000;
            int c = 0;
            long pos = p;
            ProcessingException chainError;
            while (true) {
                c++;
                // Logs once 10000 steps are reached, then doubles the limit so the next log comes
                // at 20000, then 40000; the walk is not cut short.
                if (c >= loopCounter) {
                    String errorMessage = "Recursion of unreasonable depth: " + loopCounter + " at pos " + pos + " in " + this.dataFile.getDirectory() + " of size size: " + getSizeBytes() + " @alex";
                    logger.error(errorMessage);
                    loopCounter <<= 1;
                }
                try {
                    r = this.dataFile.readAt(pos);
                    if (r.matchesKey(key)) {
                        return r;
                    }
                    long prevPos = r.prevOffset;
                    // -1 ends the chain without a match.
                    if (prevPos == -1) {
                        return null;
                    } else if (prevPos >= pos) {
                        throw new ProcessingException("Prev pos was after pos: " + prevPos + ", " + pos);
                    } else {
                        pos = prevPos;
                    }
                } catch (app.filecache.FileException e) {
                    return null;
                } catch (ProcessingException e2) {
                    chainError = e2;
                    break;
                }
            }
            errorHandler.onRecoveryError(chainError);
        } catch (WrappedException e3) {
            try {
                this.repair();
            } catch (AbortException ignored) {
            }
        }


        return null;
    }

    @Override
    public final void remove(K key)
            throws FileException, WrapperException, AbortException, UnexpectedException {
        accessLock.acquire(true);
        try {
            synchronized (this) {
                checkHealthy();
                byte[] bytes = keyCodec.encode(key);
                int hash = Hashing.hash(bytes);
                long pos = this.index.get(hash);

                HeaderRecord entry;
                // A tombstone linked to the current head is written only when the hash is indexed.
                // If another key shares the hash, it is written even when this key was never
                // stored; lookups of the other key walk past it because the keys differ.
                if (pos != -1) {
                    try {
                        entry = new HeaderRecord(bytes, pos);
                        pos = this.dataFile.append(entry);
                        index.put(hash, pos, false);
                    } catch (MissingDataFileException e) {
                        throw new RuntimeException(e);
                    } catch (app.filecache.FileException e2) {
                        throw new RuntimeException(e2);
                    }

                }
            }
        } finally {
            accessLock.release();
        }
    }

    @Override
    public final void forEach(EntryVisitor<K, V> visitor)
            throws InterruptedException, FileException, WrapperException {
        Cursor2<K, V> i = iterator();
        try {
            while (i.next()) {
                try {
                    visitor.visit(i.key(), i.value());
                } catch (UnexpectedException e) {
                    try {
                        errorHandler.onUnexpected(e);
                    } catch (WrappedException e2) {
                        repair();
                    }
                }
            }
        } catch (AbortException e3) {
        } catch (ListenerException e4) {
        }
    }

    private synchronized Cursor2<K, V> iterator() throws WrapperException {
        checkOpen();
        return new EntryIterator(this);
    }

    protected final void checkOpen() throws WrapperException {
        // Once closeWith has run, the same close cause is thrown on every call.
        if (closedError != null) {
            throw closedError;
        }
        assert (index != null);
    }

    private void checkHealthy() throws WrapperException, AbortException {
        // Adds the fatalError check to checkOpen; used before writes, compaction steps and repair.
        checkOpen();
        if (fatalError != null) {
            throw fatalError;
        }
    }

    @Override
    public final void clear() {
        // Closes the store rather than removing entries; afterwards methods that call checkOpen
        // throw this error.
        closeWith(new WrapperException("Closed by user"));
    }

    private synchronized void closeWith(SolriraException cause) {
        // Each step swallows its FileException, so the later steps and the field reset still run.
        try {
            if (this.lockFile != null) {
                this.lockFile.release();
            }
        } catch (FileException e) {
        }
        try {
            if (dataFile != null) {
                // The value closeAll returns is saved with the index.
                long maxOffset = dataFile.closeAll();
                if (index != null) {
                    index.save(maxOffset);
                }
            }
        } catch (FileException e2) {
        }
        lockFile = null;
        index = null;
        dataFile = null;
        closedError = WrapperException.wrap(cause);
    }

    public final synchronized int[] getSegmentSizes()
            throws WrapperException {
        checkOpen();
        return index.map.sizes();
    }

    public final synchronized long getSizeBytes()
            throws WrapperException {
        checkOpen();
        return dataFile.usedSize();
    }

    public final synchronized void repair()
            throws FileException, WrapperException, AbortException {
        checkHealthy();

        // drop the index and reopen the data files
        File rootDir = dataFile.getDirectory();
        // Directory and segment size are read before deleteIndex nulls dataFile.
        long fileSize = dataFile.getSegmentSize();
        assert (this.index != null);
        try {
            // Deletes the index file and every data segment, then opens empty files, so all stored
            // entries are lost. A FileException here closes the store with that cause before it is
            // rethrown.
            deleteIndex();
            openFiles(rootDir, fileSize, bufferPool);
            checkOpen();
        } catch (FileException e) {
            closeWith(e);
            throw e;
        }
    }

    public final synchronized boolean trimFile()
            throws FileException, WrapperException, AbortException {
        assert (!writesAllowed);

        checkHealthy();
        // If the oldest segment was dropped, index entries below the new first offset are removed
        // so lookups do not reach deleted data.
        boolean trimmed = dataFile.dropOldest();
        if (trimmed) {
            // bring index up to date
            index.removeOlderThan(dataFile.firstOffset());
        }
        return trimmed;
    }

    private synchronized File deleteIndex() throws FileException {
        IndexFile iFile = this.index;
        // A missing index file is accepted; one that exists but cannot be deleted throws before
        // the data segments are touched.
        if (iFile.indexFile.exists()) {
            if (!iFile.indexFile.delete()) {
                throw new FileException("Could not delete " + iFile.indexFile + ", " + iFile.indexFile.exists(), iFile.indexFile);
            }
        }
        index = null;
        File rootFolder = this.dataFile.deleteSegments();
        dataFile = null;
        return rootFolder;
    }

    public static void delete(File rootDir, String dbName)
            throws InterruptedException, FileException {
        File folder = new File(rootDir, dbName);
        DirectoryLock lock = new DirectoryLock(folder);
        // The lock is released even if deletion fails; the folder is removed only afterwards, and
        // a folder that remains is only logged.
        try {
            deleteFiles(lock, folder);
        } finally {
            lock.release();
        }
        if (!folder.delete() && folder.exists()) {
            logger.warn("Could not delete " + folder);
        }
    }

    private static void deleteFiles(DirectoryLock directoryLock, File rootDir)
            throws FileException {
        try {
            assert directoryLock != null;
            File indexFile = new File(rootDir, "index");
            indexFile.delete();
            // A temporary RollingFileStore with 10 MiB segments and start offset 0 is opened only
            // to delete the segments in rootDir.
            RollingFileStore dataFile = new RollingFileStore(rootDir,
                    10 * 1024 * 1024, new FilePool(), 0L);
            dataFile.deleteSegments();
        } catch (TruncatedFileException e) {
            throw new RuntimeException(e);
        }
    }

    final synchronized int getFreeCount() {
        // Index of the first live segment; the compactor starts here.
        return dataFile.getFirstIndex();
    }

    public final synchronized int getEntryCount() {
        // Index of the last segment; the compactor stops before it.
        return dataFile.getLastIndex();
    }

    final synchronized void updateCounts(int segment, int dataEntries, int removedEntries)
            throws FileException {
        // Example: 1000 adds and 200 removes, and a segment with 300 data records and 50
        // tombstones, leave 700 and 150, raising getFillRatio for the same used bytes.
        dataFile.retireSegment(segment);
        index.stats.addEntries -= dataEntries;
        index.stats.removes -= removedEntries;
    }

    final synchronized void syncMarker() throws FileException {
        // Saves the index together with the data file's maximum size.
        index.save(dataFile.maxSize());
    }

    public final synchronized double getFillRatio() {
        IndexFile hashedIndex = index;
        IndexStats stats = hashedIndex.stats;
        // Used index bytes over adds plus removes. Example: 600 used, 900 adds, 100 removes gives
        // 0.6.
        return ((double) hashedIndex.map.usedBytes()) / ((double) (stats.addEntries + stats.removes));
    }
}
