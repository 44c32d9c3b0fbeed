/*
 * Scan callback that adds records with their offsets to the caller's list until the collected
 * bytes pass a budget, then writes the offset of the first record left out into the shared cursor
 * so the next scan resumes there.
 */
package app.cache5;

import java.util.ArrayList;

import app.progress2.EntryHandler;
import app.record.Record;
import app.record.RecordRef;

final class EntryCollector implements EntryHandler {
    final DiskCache owner;
    private final int maxBytes;

    private final long[] nextOffset;
    private final ArrayList results;

    long collectedBytes;

    EntryCollector(DiskCache owner, int maxBytes, long[] nextOffsetRef, ArrayList results) {
        this.owner = owner;
        this.maxBytes = maxBytes;
        this.nextOffset = nextOffsetRef;

        this.results = results;

        this.collectedBytes = 0;
    }

    @Override
    public final boolean handle(Record record, long pos) {
        // Checked before adding, so a batch can pass maxBytes by one record. Example: budget 100
        // with 60-byte records keeps two (120 bytes) and stops at the third, saving its offset.
        if (this.collectedBytes > this.maxBytes) {
            nextOffset[0] = pos;
            return false;
        }
        this.collectedBytes += record.getSize();
        this.results.add(new RecordRef(record, pos));
        return true;
    }
}
