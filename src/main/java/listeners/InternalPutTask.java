/*
 * Runnable that reports one key, job list and job to every folder listener in the given set
 * through onFolderItemRemoved. The key is the key pair of the given file node.
 */
package listeners;

import app.codec2.ListenerSet;
import app.entity2.FileNode;
import jobs.Job;
import jobs.JobList;

import java.util.Iterator;

final class InternalPutTask implements Runnable {

  final FolderManager folderManager;
  private final ListenerSet listeners;
  private final FileNode key;
  private final JobList items;
  private final Job job;

  InternalPutTask(FolderManager fm, ListenerSet set,
      FileNode itemKey, JobList k, Job uploadJob) {
    this.folderManager = fm;
    this.listeners = set;
    this.key = itemKey;
    this.items = k;
    this.job = uploadJob;
  }

  public final void run() {
    // The file node's key pair is read for each listener when the task runs, not when it was
    // built.
    Iterator localIterator = this.listeners.iterator();
    while (localIterator.hasNext()) {
      FolderListener localFolderListener = (FolderListener) localIterator
          .next();
      localFolderListener.onFolderItemRemoved(this.key.getKeyPair(), this.items,
          this.job);
    }
  }

  public final String toString() {
    return "internalPut " + this.job.toString();
  }
}
