package listeners;

import app.access.KeyPair;
import app.upload2.UploadErrorListener;
import jobs.Job;
import jobs.JobList;
import jobs.JobStatus;

/**
 * Folder listener that reacts only to added items: it reports a job to the upload error listener
 * when its status is done with the FAILED state. The other callbacks do nothing.
 */
final class FailedJobListener implements FolderListener {

  private final UploadErrorListener reporter;

  public FailedJobListener(UploadErrorListener errorListener) {
    this.reporter = errorListener;
  }

  public final void onFolderItemAdded(KeyPair folder, JobList jobList,
      Job uploadJob) {
  }

  public final void onFolderItemRemoved(KeyPair folder, JobList path,
      Job uploadJob) {
  }

  public final void onItemAdded(KeyPair accountKey, Job job) {
    JobStatus jobState = job.getStatus();
    // All three checks must hold. isRunning reads the subclass's own isDone2, which is separate
    // from the status object's isDone.
    if ((jobState.isDone()) && (jobState.getState() == app.jobs.JobStatus.FAILED)
        && (job.isRunning())) {
      this.reporter.onUploadFailed(accountKey, job.getAccount(), job.getStatus()
          .getError());
    }
  }

  public final void onItemRemoved(KeyPair folder, Job uploadJob) {
  }
}
