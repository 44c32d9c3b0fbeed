/*
 * Builds the in-memory segment table for a directory at startup. It takes the lowest and highest
 * indexes among ".qdb" files and creates one DataFile per index in that range. The highest becomes
 * the WritableSegment, earlier existing files become ReadOnlySegments, and gaps become
 * MissingFiles. Indexes are global: slot i holds index `firstIndex + i`, and `segmentCount()` is
 * one past the highest index. RollingFileStore edits `firstIndex` and `segments` directly.
 */
package app.filecache;

import java.io.File;

public final class SegmentList {


    private File directory;
    int firstIndex;
    DataFile[] segments;


    public SegmentList(File directory, FilePool pool, long length, long segmentSize)
            throws TruncatedFileException {
        this.directory = directory;

        File[] listing = directory.listFiles(new IndexFilter(this));
        int[] indices = scanIndices(listing);
        firstIndex = indices[0];
        // `indices[1]` is the highest index plus one. For example, files 3, 4 and 6 give
        // firstIndex 3 and 4 slots.
        segments = new DataFile[indices[1] - firstIndex];

        // A gap is marked recoverable only while no earlier file in the range has been found to
        // exist.
        boolean recoverable = true;
        for (int i = 0; i < segments.length; i++) {

            final int index = firstIndex + i;
            File f = new File(directory, DataFile.fileName(index));

            if (i == segments.length - 1) {
                // `length` is a global position, and `len` is the part of it inside the last
                // segment. For example, 2500 with segmentSize 1000 at index 2 gives 500. A
                // negative value becomes 0, and a value over segmentSize means `length` lies
                // beyond this segment.
                long len = length - index * segmentSize;
                if (len < 0) {
                    len = 0;
                } else if (len > segmentSize) {
                    throw new TruncatedFileException(len + ", "
                            + segmentSize + ", " + segments.length);
                }
                segments[i] = new WritableSegment(f, pool, len);
            } else {
                if (f.exists()) {
                    recoverable = false;
                    segments[i] = new ReadOnlySegment(f, pool);
                } else {
                    segments[i] = new MissingFile(f, recoverable);
                }
            }
        }
    }


    /**
     * Returns [lowest, highest + 1], skipping names that do not parse. An empty or null listing
     * gives [0, 1], a single segment 0.
     */
    private static int[] scanIndices(File[] listing) {
        int maxIndex;
        int minIndex;
        if (listing != null) {
            int maximum = 0;
            int minimum = Integer.MAX_VALUE;
            for (File file : listing) {
                String fileName = file.getName();
                try {
                    int index = DataFile.parseIndex(fileName);
                    maximum = Math.max(index, maximum);
                    minimum = Math.min(index, minimum);
                } catch (NumberFormatException ex) {
                    ;
                }
            }
            minIndex = minimum == Integer.MAX_VALUE ? 0 : minimum;
            maxIndex = maximum + 1;
        } else {
            maxIndex = 1;
            minIndex = 0;
        }
        int[] indices = new int[2];
        indices[0] = minIndex;
        indices[1] = maxIndex;
        return indices;
    }


    public final int segmentCount() {
        return segments.length + firstIndex;
    }


    /**
     * Indexes below firstIndex get a fresh recoverable placeholder instead of failing. Indexes at
     * or beyond `segmentCount()` throw ArrayIndexOutOfBoundsException.
     */
    public final DataFile segmentAt(int index) {
        if (index < firstIndex) {
            return new MissingFile(new File(directory, DataFile.fileName(index)), true);
        } else {
            return segments[index - firstIndex];
        }
    }


    /**
     * Excludes the writable last segment and placeholders.
     */
    public final long persistedSize() {
        long size = 0;
        for (DataFile file : segments) {
            if (file instanceof ReadOnlySegment) {
                size += file.size();
            }
        }
        return size;
    }
}
