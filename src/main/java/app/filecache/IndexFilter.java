/*
 * Accepts directory entries whose names end in ".qdb" and ignores the directory argument.
 */
package app.filecache;

import java.io.File;
import java.io.FilenameFilter;

final class IndexFilter implements FilenameFilter {


    final SegmentList owner;


    IndexFilter(SegmentList owner) {
        this.owner = owner;
    }


    @Override
    public final boolean accept(File directory, String fileName) {
        return DataFile.isDataFileName(fileName);
    }
}
