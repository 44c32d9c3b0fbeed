package app.progress2;

import app.record.Record;

public interface EntryHandler {
    /**
     * Receives one record together with the position it was stored at. ProgressReporter always
     * returns true.
     */
    boolean handle(Record entry, long oldPosition);
}
