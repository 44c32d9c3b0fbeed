/*
 * Placeholder for a segment whose file is absent or was deleted. Every read, scan or write attempt
 * throws. `recoverable` picks FileException, which callers can treat as a recoverable condition,
 * or MissingDataFileException. Closing does nothing and recreating returns the same object.
 */
package app.filecache;

import java.io.File;

import app.progress2.EntryHandler;
import app.solrira.ErrorHandler;
import app.record.Record;

public final class MissingFile extends DataFile {


    private boolean recoverable;
    private Exception cause;


    public MissingFile(File file, boolean recoverable) {
        super(file);
        this.recoverable = recoverable;
        // Capturing an Exception here records the stack at creation, so later throws show where
        // the placeholder came from.
        this.cause = new Exception();
    }


    @Override
    public final boolean scan(ErrorHandler eh, long offset, long start, long limit, EntryHandler entryHandler)
            throws MissingDataFileException {
        throw new MissingDataFileException(file, cause);
    }


    @Override
    public final void close() {
        ;
    }


    @Override
    public final MissingFile recreate() {
        return this;
    }


    @Override
    public final Record readEntry(int[] size, long position)
            throws MissingDataFileException, FileException {
        // `openForWrite` always throws, so this method never returns normally.
        openForWrite();
        return null;
    }


    @Override
    public final WritableSegment openForWrite()
            throws MissingDataFileException, FileException {
        if (recoverable) {
            throw new FileException(this.file, cause);
        } else {
            throw new MissingDataFileException(this.file, cause);
        }
    }
}
