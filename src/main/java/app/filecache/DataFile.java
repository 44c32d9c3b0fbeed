/*
 * Base type for one segment file, named by a zero-padded index with a ".qdb" suffix. Subclasses
 * supply reading, scanning and closing. Writing is refused unless a subclass overrides
 * `openForWrite`. `recreate` closes and deletes the file and hands back a `MissingFile`
 * placeholder, which callers store in place of this object.
 */
package app.filecache;

import java.io.File;

import app.progress2.EntryHandler;
import app.solrira.ErrorHandler;
import app.solrira.ProcessingException;
import app.solrira.WrappedException;
import app.record.Record;

public abstract class DataFile {


    protected File file;


    DataFile(File file) {
        assert file.getName().endsWith(".qdb");
        this.file = file;
    }


    /**
     * Pads to ten digits, so 42 becomes "0000000042.qdb"; `parseIndex` reads those ten characters
     * back.
     */
    public static String fileName(int index) {
        String text = String.valueOf(index);

        while (text.length() < 10) {
            text = "0" + text;
        }
        assert text.length() == 10 : index;

        return text + ".qdb";
    }


    public static int parseIndex(String fileName) {
        assert fileName.endsWith(".qdb");
        // A name whose first ten characters are not digits throws NumberFormatException, which
        // directory scanning skips.
        return Integer.parseInt(fileName.substring(0, 10));
    }


    public static boolean isDataFileName(String fileName) {
        return fileName.endsWith(".qdb");
    }


    /**
     * Deletes, then retries up to three more times with 300 ms pauses before throwing. An
     * interrupt restores the thread's flag but does not stop the retries.
     */
    public MissingFile recreate() throws app.solrira.FileException {
        this.close();

        File f = file;
        int count = 3;
        f.delete();
        while (f.exists()) {
            if (count-- <= 0) {
                throw new app.solrira.FileException("Could not delete: " + f, f);
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException iex) {
                Thread.currentThread().interrupt();
            }
            f.delete();
        }
        return new MissingFile(this.file, true);
    }


    public long size() {
        return file.length();
    }


    public abstract void close();


    /**
     * Only writable segment types override this.
     */
    public WritableSegment openForWrite()
            throws MissingDataFileException, FileException {
        throw new RuntimeException(file + " should not be written to");
    }


    /**
     * For example, a 700-byte file asked for 1000 gives 700.
     */
    public long clampToSize(long length) {
        return Math.min(length, size());
    }


    public abstract Record readEntry(int[] size, long position)
            throws app.solrira.FileException, ProcessingException,
            MissingDataFileException, FileException;


    /**
     * `RollingFileStore.scan` treats a false result as a signal to stop before the next segment.
     */
    public abstract boolean scan(ErrorHandler errorHandler, long offset, long start, long limit,
                                 EntryHandler entryHandler)
            throws app.solrira.FileException, WrappedException, MissingDataFileException,
            app.solrira.ListenerException;
}
