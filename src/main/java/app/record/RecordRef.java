/*
 * Mutable pair of a Record and a long offset.
 */
package app.record;

public final class RecordRef {
     public Record record;
     public long offset;


     public RecordRef(Record record, long offset) {
          this.record = record;
          this.offset = offset;
     }
}
