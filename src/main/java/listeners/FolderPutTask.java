/*
 * Runnable that defers FolderManager.putInternal for one key and job to whichever executor runs
 * it. toString names the job so the queued task can be identified.
 */
package listeners;

import app.access.KeyPair;
import jobs.Job;

final class FolderPutTask implements Runnable {

  final FolderManager folderManager;
  private final KeyPair key;
  private final Job job;

  FolderPutTask(FolderManager folderManager, KeyPair k,
      Job uploadJob) {
    this.folderManager = folderManager;
    this.key = k;
    this.job = uploadJob;
  }

  public final void run() {
    FolderManager.putInternal(this.folderManager, this.key,
        this.job);
  }

  public final String toString() {
    return "folderPut " + this.job.toString();
  }
}
