/*
 * Callback given each record read during a scan, with the position it was read from.
 */
package app.progress2;

import app.record.Record;
import app.solrira.ListenerException;
import app.solrira.UnexpectedException;

public interface EntryHandler {
    boolean handle(Record entry, long oldPosition) throws UnexpectedException, ListenerException;
}
