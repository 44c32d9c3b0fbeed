/*
 * Forwards job callbacks to a listener held only weakly, so registering the wrapper does not keep
 * that listener alive. Once the listener has been collected, each callback is silently dropped.
 */
package listeners;

import app.jobs.JobStatus;
import jobs.Job;

import java.io.IOException;
import java.lang.ref.WeakReference;

public final class WeakJobListener implements JobListener
{
  private WeakReference<JobListener> delegate;

  public WeakJobListener(JobListener delegate)
  {
    this.delegate = new WeakReference(delegate);
  }

  public final void onProgress(Job uploadJob, int current, int total)
  {
    JobListener job = this.delegate.get();
    if (job != null)
      job.onProgress(uploadJob, current, total);
  }

  public final void onStateChanged(Job uploadJob, JobStatus state, IOException error)
  {
    JobListener job = this.delegate.get();
    if (job != null)
      job.onStateChanged(uploadJob, state, error);
  }
}
