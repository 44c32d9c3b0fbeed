/*
 * Presents a log spread over numbered segment files as one address space in which each segment
 * owns `segmentSize` positions. A global position p maps to segment p / segmentSize at offset p %
 * segmentSize. Only the last segment is appended to; when it reports SealedException a new segment
 * is added. Old segments can be retired into MissingFile placeholders, and leading placeholders
 * are cut from the shared SegmentList by editing its `segments` array and `firstIndex` directly.
 * `totalSize` counts bytes in sealed segments; the last segment's live size is added on demand.
 */
package app.filecache;

import java.io.File;

import app.progress2.EntryHandler;
import app.solrira.ErrorHandler;
import app.solrira.ProcessingException;
import app.solrira.WrappedException;
import app.record.Record;

public class RollingFileStore {


    private File directory;
    private long segmentSize;
    private final FilePool pool;
    private final SegmentList segments;
    /**
     * Starts at the ReadOnlySegment total. It grows in `addSegment`, shrinks in `retireSegment`
     * and is reset in `deleteSegments`.
     */
    private long totalSize;


    public RollingFileStore(File path, long segmentSize, FilePool pool, long lastSegmentLength)
            throws app.solrira.FileException, TruncatedFileException {
        this.directory = path;
        this.directory.mkdirs();
        // The `mkdirs` result is not checked; this existence test is what detects a failure to
        // create the folder.
        if (!path.exists()) {
            throw new app.solrira.FileException("Could not create folder", path);
        }

        this.segmentSize = segmentSize;
        this.pool = pool;
        this.segments = new SegmentList(path, pool, lastSegmentLength, segmentSize);
        this.totalSize = segments.persistedSize();
    }


    public final long maxSize() {
        long result;
        try {
            // Every segment but the last counts as a full `segmentSize`. For example, with 3
            // segments of size 1000 and a 1200-byte last file, the result is 2000 + 1000 = 3000.
            result = fullSegmentsSize() + Math.min(segmentSize, lastSegment().size());
        } catch (MissingDataFileException | FileException ex) {
            result = fullSegmentsSize();
        }
        return result;
    }


    public final long usedSize() {
        long result;
        try {
            result = totalSize + lastSegment().size();
        } catch (MissingDataFileException | FileException ex) {
            result = totalSize;
        }
        return result;
    }


    private long fullSegmentsSize() {
        // Counts from index 0, so retired and dropped segments still occupy their slots. For
        // example, with firstIndex 2 and 3 listed segments, the result is 4 * segmentSize.
        return (segments.segmentCount() - 1) * segmentSize;
    }


    private WritableSegment lastSegment()
            throws MissingDataFileException, FileException {
        // Throws if the last slot holds a MissingFile, since its `openForWrite` always throws.
        return segments.segmentAt(segments.segmentCount() - 1).openForWrite();
    }


    public final void scan(ErrorHandler errorHandler, long position, long failure,
                           EntryHandler handler)
            throws app.solrira.FileException, WrappedException, app.solrira.ListenerException {
        // For example, with segmentSize 1000, position 2500 starts at segment 2, offset 500. Later
        // segments start at offset 0, and segments below firstIndex are skipped.
        final int firstSegment = (int) (position / segmentSize);
        if (firstSegment < segments.segmentCount()) {
            boolean carry = true;
            for (int i = Math.max(segments.firstIndex, firstSegment);
                 carry && i < segments.segmentCount(); i++) {
                try {
                    long n = firstSegment == i ? position % segmentSize : 0;
                    // `i * segmentSize` is the segment's global base. A MissingDataFileException
                    // is reported, and `carry` keeps its previous value, so scanning continues.
                    carry = segments.segmentAt(i).scan(errorHandler,
                            i * segmentSize, n, failure, handler);
                } catch (MissingDataFileException ex) {
                    errorHandler.onJournalError(ex);
                }
            }
        }
    }


    public final void scanSegment(int index, long start,
                                  ErrorHandler errorHandler,
                                  EntryHandler entryConsumer)
            throws app.solrira.FileException, WrappedException, MissingDataFileException,
            app.solrira.ListenerException {
        // Unlike `scan`, a missing segment propagates here, including indexes below firstIndex,
        // which get a fresh MissingFile.
        segments.segmentAt(index)
                .scan(errorHandler, index * segmentSize, start % segmentSize,
                        Long.MAX_VALUE, entryConsumer);
    }


    /**
     * `pos` must be at least firstIndex. Its size is subtracted before `recreate` deletes the
     * file.
     */
    public final void retireSegment(int pos) throws app.solrira.FileException {
        DataFile old = segments.segmentAt(pos);
        totalSize -= old.size();
        DataFile missing = old.recreate();
        // Then counts leading placeholders. For example, with firstIndex 3 and slots [Missing,
        // Missing, ReadOnly, Writable], n is 2, leaving [ReadOnly, Writable] with firstIndex 5.
        segments.segments[pos - segments.firstIndex] = missing;
        int n = 0;
        for (DataFile file : segments.segments) {
            if (file instanceof MissingFile) {
                n++;
            } else {
                break;
            }
        }
        // Drop leading missing segments from the list.
        if (n > 0) {
            DataFile[] reduced = new DataFile[segments.segments.length - n];
            System.arraycopy(segments.segments, n, reduced, 0, reduced.length);
            segments.segments = reduced;
            segments.firstIndex = n + segments.firstIndex;
        }
    }


    public final long append(Record entry)
            throws app.solrira.FileException, MissingDataFileException, FileException {
        WritableSegment segment;
        while (true) {
            segment = lastSegment();
            try {
                // The returned offset is within the last segment and is turned into a global
                // position. On SealedException a segment is added and the loop retries against it.
                long result = segment.append(entry, segmentSize);
                return fullSegmentsSize() + result;
            } catch (SealedException ex) {
                // The sealed segment's file length moves into `totalSize` before the new segment
                // becomes last.
                addSegment(segment.fileLength());
            }
        }
    }


    public void addSegment(long previousLength) throws app.solrira.FileException {
        // The new segment takes the next global index, `segmentCount()`. The array is copied one
        // slot larger, and the previous last entry stays in place.
        WritableSegment segment = new WritableSegment(directory,
                segments.segmentCount(), pool);
        DataFile[] larger = new DataFile[segments.segments.length + 1];
        System.arraycopy(segments.segments, 0, larger, 0, segments.segments.length);
        larger[segments.segments.length] = segment;
        segments.segments = larger;
        totalSize += previousLength;
    }


    public final Record readAt(long position) throws app.solrira.FileException, ProcessingException,
            MissingDataFileException, FileException {
        return readIndexed(null, position);
    }


    /**
     * position must be non-negative. readAt passes a null size.
     */
    public final Record readIndexed(int[] size, long position) throws app.solrira.FileException, ProcessingException,
            MissingDataFileException, FileException {
        assert position >= 0 : position;
        // For example, with segmentSize 1000, position 2500 reads segment 2 at offset 500. An
        // index below firstIndex yields a recoverable MissingFile, whose `readEntry` throws
        // FileException.
        DataFile file = segments.segmentAt((int) (position / segmentSize));
        return file.readEntry(size, position % segmentSize);
    }


    public final long closeAll() {
        for (DataFile file : segments.segments) {
            file.close();
        }
        // The size is computed after every segment has been closed.
        return maxSize();
    }


    public final File getDirectory() {
        return directory;
    }


    /**
     * Replaces every slot with a placeholder, but leaves firstIndex unchanged.
     */
    public final File deleteSegments() throws app.solrira.FileException {
        for (int i = 0; i < segments.segments.length; i++) {
            segments.segments[i] = segments.segments[i].recreate();
        }
        totalSize = 0;
        return directory;
    }


    public final long getSegmentSize() {
        return segmentSize;
    }


    public final int getFirstIndex() {
        return segments.firstIndex;
    }


    public final boolean dropOldest() throws app.solrira.FileException {
        int n = segments.firstIndex;
        boolean result;
        // The last segment is never retired, so at least one writable segment remains. The result
        // reports whether a segment was dropped.
        if (n < getLastIndex()) {
            retireSegment(n);
            result = true;
        } else {
            result = false;
        }
        return result;
    }


    public final int getLastIndex() {
        return segments.segmentCount() - 1;
    }


    public final long totalLength() throws MissingDataFileException, FileException {
        // Unlike `usedSize`, this throws if the last segment cannot be opened for writing.
        return fullSegmentsSize() + lastSegment().fileLength();
    }


    // Position following an entry of the given length, moving to the next segment when it does not fit.
    public final long positionAfter(long position, int length) {
        // For example, with segmentSize 1000 and segment 0 full-sized, position 900 plus 50 gives
        // 950, while plus 150 gives end 1050 >= 1000 and returns 1000. If the segment file is
        // shorter, say 800, a prevPos of 850 first moves to the next segment's start.
        int index = (int) (position / segmentSize);
        long len = segmentLength(index);
        long prevPos = position % segmentSize;
        if (prevPos >= len) {
            prevPos = 0;
            index += 1;
            len = segmentLength(index);
        }
        long end = prevPos + length;
        return end >= len ? ((index + 1) * segmentSize)
                : end + index * segmentSize;
    }


    private long segmentLength(int index) {
        // Segments past the end count as full-sized, and existing ones are clamped to their file
        // size. A placeholder's file does not exist, so `File.length` gives 0.
        return index < segments.segmentCount()
                ? segments.segmentAt(index).clampToSize(segmentSize)
                : segmentSize;
    }


    public final long firstOffset() {
        return segments.firstIndex * segmentSize;
    }


    public final long segmentStart(long position) {
        int index;
        // For example, with segmentSize 1000, position 2500, and segments 2 and 3 missing, the
        // result is 4000. If no present segment follows, it falls back to 2000.
        int last = index = (int) (position / segmentSize);
        while (true) {
            if (index >= segments.segmentCount()) {
                index = last;
                break;
            }
            DataFile file = segments.segmentAt(index);
            if (file instanceof MissingFile) {
                index++;
            } else {
                break;
            }
        }
        return index * segmentSize;
    }
}
