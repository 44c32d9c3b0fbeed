/*
 * Runnable queued by a job: it walks the given keys and registers the job with the cache router
 * under each one, skipping the ROOT key. Each key is expected to be non-null, as the assertion
 * checks.
 */
package jobs;

import app.access.KeyPair;
import app.domain.DomainApplication;

final class FolderRemoveTask implements Runnable
{
  final Job job;
  private final KeyPair[] items;

  FolderRemoveTask(Job paramUploadJob, KeyPair[] paramArrayOfKeyPair)
  {
    this.job = paramUploadJob;
    this.items = paramArrayOfKeyPair;
  }

  public final void run()
  {
    for (KeyPair item : this.items) {
      if (!item.equals(Job.ROOT)) {
        assert item != null;
        DomainApplication.getCache().getRouter().addJob(item, this.job);
      }
    }
  }
}
