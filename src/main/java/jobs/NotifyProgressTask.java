/*
 * Runnable that hands one progress change to every listener in the given set. It passes the
 * difference from the previous value and the current value.
 */
package jobs;

import app.codec2.ListenerSet;
import listeners.JobListener;

import java.util.Iterator;

final class NotifyProgressTask implements Runnable
{
  final Job job;
  private final ListenerSet listeners;
  private final int current;
  private final int previous;

  NotifyProgressTask(Job paramUploadJob, ListenerSet paramListenerSet, int current, int previous)
  {
    this.job = paramUploadJob;
    this.listeners = paramListenerSet;
    this.current = current;
    this.previous = previous;
  }

  public final void run()
  {
    Iterator localIterator = this.listeners.iterator();
    // Example: previous 40 and current 55 call onProgress(job, 15, 55).
    while (localIterator.hasNext())
      ((JobListener)localIterator.next()).onProgress(this.job, this.current - this.previous, this.current);
  }
}
