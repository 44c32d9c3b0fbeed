/*
 * EntryHandler that rebuilds an index. For each record it stores the key's hash, the record's
 * position and whether it carries a value into an IndexFile. About every 100 MiB of advance it
 * logs how much has been recovered. It always returns true.
 */
package app.progress2;

import app.indexcache.IndexFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.record.DataRecord;
import app.record.Hashing;
import app.record.Record;

public class ProgressReporter<K, V> implements EntryHandler {

     private static final int FILE_DELTA = 100 * 1024 * 1024;
     private static final Logger LOG = LoggerFactory.getLogger(ProgressReporter.class);

     private Hashing hasher;
     private IndexFile sink;
     private int count;

     private long firstPosition;
     private long lastReport;


     public ProgressReporter(Hashing hasher, IndexFile sink) {
          this.hasher = hasher;
          this.sink = sink;
          this.count = 0;
          this.firstPosition = 0;
          this.lastReport = 0;
     }


     @Override
     public final boolean handle(Record entry, long oldPosition) {

          if (firstPosition == 0) {
               firstPosition = oldPosition;
          } else {
               // `lastReport` starts at 0, so the first log comes once a position passes 100 MiB.
               // The size shown is the distance from the first position, in whole MiB.
               if (oldPosition - lastReport > FILE_DELTA) {
                    lastReport = oldPosition;
                    LOG.info("Recovered "
                            + ((oldPosition - firstPosition) / 1024 / 1024) + "MB"
                            + " or " + count + " entries");
               }
          }

          count++;
          int hash = hasher.hash(entry.header);
          // DataRecord and its subclass ChecksumRecord count as value-bearing; HeaderRecord does
          // not.
          sink.put(hash, oldPosition, entry instanceof DataRecord);
          return true;
     }
}
