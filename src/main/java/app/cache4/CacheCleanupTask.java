/*
 * Runnable that trims the owning DiskCache and then enforces its size limit, logging any
 * cache-full, I/O or wrapper failure instead of letting it escape. It then resubmits itself to the
 * TaskExecutor so the clean-up repeats, and an InterruptedException ends the cycle.
 */
package app.cache4;

import app.solrira.WrapperException;
import pool.TaskExecutor;
import protocol.CacheFullException;

import java.io.IOException;

/**
 * Cache clean-up task. Periodically trims the cache to save disk space.
 */
final class CacheCleanupTask
implements Runnable {

  final DiskCache owner;



  CacheCleanupTask(DiskCache diskCache) {
    super();
    this.owner = diskCache;
  }

  @Override
  public final void run() {
    try {
      try {
        owner.trim();
        owner.enforceLimit();
      }
      catch (CacheFullException e) {
        DiskCache.log.info(e.toString());
      }
      catch (IOException e) {
        DiskCache.log.info("Exception cleaning cache", e);
      }
      catch (WrapperException e) {
        DiskCache.log.info("Exception cleaning cache", e);
      }

      // Failures are caught above, so rescheduling happens after them too, with a delay value of
      // 10 * 60 * 1000 = 600000.
      TaskExecutor.instance.submitAfter(10 * 60 * 1000, this);
    }
    catch (InterruptedException e) {
      // Interrupted: stop rescheduling
    }
  }
}
