/*
 * Runnable that tells every listener in the given set about one state change. It uses the state
 * and error taken when the task was created rather than reading the job again.
 */
package jobs;

import app.codec2.ListenerSet;
import listeners.JobListener;

import java.io.IOException;
import java.util.Iterator;

final class NotifyStateTask implements Runnable
{
  final Job job;
  private final ListenerSet listeners;
  private final app.jobs.JobStatus state;
  private final IOException error;
  private final String message;

  NotifyStateTask(Job paramUploadJob, ListenerSet paramListenerSet, app.jobs.JobStatus paramJobStatus, IOException paramIOException, String paramObject)
  {
    this.job = paramUploadJob;
    this.listeners = paramListenerSet;
    this.state = paramJobStatus;
    this.error = paramIOException;
    this.message = paramObject;
  }

  public final void run()
  {
    Iterator localIterator = this.listeners.iterator();
    while (localIterator.hasNext())
      ((JobListener)localIterator.next()).onStateChanged(this.job, this.state, this.error);
  }

  public final String toString()
  {
    // The message passed to notifyStateChanged, such as dispose, labels the task when it is
    // printed.
    return "notifyStateChanged-" + this.message;
  }
}
