/*
 * Runnable queued by a job: it walks the given keys and asks the cache router to drop the job from
 * each one, skipping the ROOT key.
 */
package jobs;

import app.access.KeyPair;
import app.domain.DomainApplication;

final class FolderAddTask implements Runnable
{
  final Job job;
  private final KeyPair[] items;

  FolderAddTask(Job paramUploadJob, KeyPair[] paramArrayOfKeyPair)
  {
    this.job = paramUploadJob;
    this.items = paramArrayOfKeyPair;
  }

  public final void run()
  {
    for (KeyPair item : this.items) {
      if (!item.equals(Job.ROOT)) {
        DomainApplication.getCache().getRouter().removeJob(item, this.job);
      }
    }
  }
}
