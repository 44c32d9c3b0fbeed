/*
 * Walks the data segments of a DiskCache from its first index up to (not including) its last,
 * reading each one in byte-bounded batches and appending a fresh copy of every record that is
 * still the newest for its key. For each segment it counts tombstones (HeaderRecord), data records
 * and obsolete records, then has the cache retire the segment and lower its statistics. It keeps
 * going while the cache-wide fill ratio stays under the threshold or the last segment was mostly
 * obsolete. An AbortException is waited out by sleeping a minute and retrying, a WrappedException
 * triggers a cache repair, and a closed cache ends the run quietly.
 */
package app.cache5;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Collection;

import app.cache.api.Probe;
import app.cache.codec.Codec;
import app.filecache.MissingDataFileException;
import app.solrira.AbortException;
import app.solrira.ErrorHandler;
import app.solrira.FileException;
import app.solrira.ProcessingException;
import app.solrira.UnexpectedException;
import app.solrira.WrappedException;
import app.solrira.WrapperException;
import lombok.SneakyThrows;
import app.record.DataRecord;
import app.record.HeaderRecord;
import app.record.RecordRef;

/**
 * Task that compacts the data files of a DiskCache.
 */
public class CacheCompactor<K> {

    private static final Logger logger = LoggerFactory.getLogger(CacheCompactor.class);
    private Codec<K> keySerializer;
    private Probe<K> filter;
    private DiskCache<?, ?> cache;
    /**
     * Compaction of further segments continues while the cache fill ratio is below this value.
     */
    private double fillRatioThreshold;
    private ErrorHandler errorHandler;
    /**
     * Byte budget per batch handed to collectEntries; a batch can overshoot it by one record.
     */
    private int batchSize;

    /**
     * @param errorHandler       receives recovery errors
     * @param keySerializer      used to deserialize the key from journal entries
     * @param cache              the cache to compact
     * @param fillRatioThreshold the threshold at which we stop compacting
     * @param filter             not used; no filter is applied
     * @param batchSize          number of bytes collected per batch
     */
    public CacheCompactor(ErrorHandler errorHandler, Codec<K> keySerializer,
                          DiskCache<?, ?> cache, double fillRatioThreshold, Probe<K> filter, int batchSize) {
        this.keySerializer = keySerializer;
        this.filter = null; // the filter argument is ignored
        this.cache = cache;
        this.errorHandler = errorHandler;
        this.fillRatioThreshold = fillRatioThreshold;
        this.batchSize = batchSize;
    }

    public final void compact() throws InterruptedException, FileException {
        // i starts at the first live segment and n is read once, so segments added during the run
        // are not visited.
        int i = cache.getFreeCount();
        int n = cache.getEntryCount();
        try {
            try {
                // Share of obsolete records in the last compacted segment; 0 before the first
                // segment, so at the start only the cache-wide ratio decides.
                double fillRatio = 0;
                while (i < n) {
                    // Goes on while the cache ratio is under the threshold or the previous segment
                    // was over 80% obsolete. Example: threshold 0.6, cache ratio 0.7, last segment
                    // 9 obsolete of 10 (0.9), so the next segment is compacted.
                    if (!(cache.getFillRatio() < fillRatioThreshold || fillRatio > .8)) {
                        break;
                    }
                    try {
                        int deleted = 0;
                        int readEntries = 0;
                        int obsoleteEntries = 0;
                        // Single-element array so collectEntries can report where the next batch
                        // starts; -1 means the segment is fully read.
                        final long[] nextOffset = {0};
                        while (nextOffset[0] != -1) {
                            Collection<RecordRef> refs = cache.collectEntries(errorHandler, i, nextOffset, batchSize);
                            for (RecordRef ref : refs) {
                                // On AbortException the same record is retried after a one-minute
                                // sleep, so no record is skipped.
                                while (true) {
                                    try {
                                        // Tombstones count as both deleted and obsolete and are
                                        // not copied forward.
                                        if (ref.record instanceof HeaderRecord) {
                                            deleted++;
                                            obsoleteEntries++;
                                        } else {
                                            readEntries++;
                                            if (!relocate(ref)) {
                                                obsoleteEntries++;
                                            }
                                        }
                                        break;
                                    } catch (AbortException e) {
                                        Thread.sleep(60000);
                                    }
                                }
                            }
                        }
                        // Retires the segment and subtracts its counts from the index statistics,
                        // which lowers the denominator of getFillRatio.
                        cache.updateCounts(i, readEntries, deleted);
                        int totalEntries = deleted + readEntries;
                        // Example: 3 tombstones and 7 data records, 4 of them stale, gives 7
                        // obsolete of 10, ratio 0.7. An empty segment gives 0/0, which is NaN, and
                        // NaN > .8 is false.
                        fillRatio = (double) obsoleteEntries / totalEntries;
                        logger.info("Compacted file " + i + " of " + n + " and found " + obsoleteEntries + " obsolete entries of " + totalEntries + ", fill ratio: " + cache.getFillRatio());
                        // Thread.interrupted clears the flag; interruption is only honored between
                        // segments.
                        if (Thread.interrupted()) {
                            throw new InterruptedException();
                        }
                    } catch (MissingDataFileException e) {
                        // A missing segment is skipped without updateCounts, but i still advances.
                        logger.warn("Skipping file " + i, e);
                    }
                    i++;
                }
                cache.syncMarker();
            } catch (WrappedException e) {
                // Repairs the cache, retrying every minute while repair aborts; the compaction run
                // then ends.
                do {
                    try {
                        cache.repair();
                        break;
                    } catch (AbortException e2) {
                        Thread.sleep(60000);
                    }
                }
                while (true);
            }
        } catch (WrapperException e) {
            // the cache has been closed
        }
    }

    /**
     * True only when shouldRetain passes and rewriteEntry appended a current copy; false makes
     * compact count the record as obsolete. A ProcessingException goes to the error handler and
     * also yields false. Lombok lets a WrappedException escape undeclared, so it reaches the
     * repair handler in compact.
     */
    @SneakyThrows(WrappedException.class)
    private boolean relocate(RecordRef ref) throws FileException, WrapperException, AbortException {
        boolean relocated;
        try {
            relocated = (!this.shouldRetain(ref) || !cache.rewriteEntry((DataRecord) ref.record, ref.offset)) ? false : true;
        } catch (ProcessingException e2) {
            errorHandler.onRecoveryError(e2);
            relocated = false;
        }
        return relocated;
    }

    /**
     * With filter null, as the constructor sets it, this returns true, so every data record
     * reaches rewriteEntry.
     */
    private boolean shouldRetain(RecordRef ref) {
        try {
            if (filter != null) {
                Probe<K> p = filter;
                keySerializer.decode(ref.record.key, 0);
                if (!p.isReady()) {
                    return false;
                }
            }
            return true;
        } catch (UnexpectedException e) {
            return true;
        }
    }
}
