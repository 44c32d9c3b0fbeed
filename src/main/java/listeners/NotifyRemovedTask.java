/*
 * Runnable that calls onItemRemoved on every folder listener in the given set, with the given file
 * node's key pair and the job. The job list it also holds is not passed on.
 */
package listeners;

import app.codec2.ListenerSet;
import app.access.KeyPair;
import app.entity2.FileNode;
import jobs.Job;
import jobs.JobList;

import java.util.Iterator;

final class NotifyRemovedTask implements Runnable {

  final FolderManager folderManager;
  private final ListenerSet listeners;
  private final FileNode key;
  private final JobList items;
  private final Job job;

  NotifyRemovedTask(FolderManager folderManager,
      ListenerSet set, FileNode fileNode_, JobList k,
      Job uploadJob) {
    this.folderManager = folderManager;
    this.listeners = set;
    this.key = fileNode_;
    this.items = k;
    this.job = uploadJob;
  }

  public final void run() {
    Iterator localIterator = this.listeners.iterator();
    while (localIterator.hasNext()) {
      FolderListener localFolderListener = (FolderListener) localIterator
          .next();
      KeyPair localElement = this.key.getKeyPair();
      JobList localJobList = this.items;
      localFolderListener.onItemRemoved(localElement, this.job);
    }
  }

  /**
   * Labels the task with the job's account key and items, through Job.toString.
   */
  public final String toString() {
    return "notifyRemoved " + this.job.toString();
  }
}
