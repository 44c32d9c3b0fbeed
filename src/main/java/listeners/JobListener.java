/*
 * Receives a job's progress as a change plus a current value, and its state changes together with
 * any error.
 */
package listeners;

import app.jobs.JobStatus;
import jobs.Job;

import java.io.IOException;

public interface JobListener {

  void onProgress(Job paramJob, int paramInt1, int paramInt2);

  void onStateChanged(Job paramJob, JobStatus paramJobStatus, IOException paramIOException);
}
