/*
 * Base for long-running jobs tied to one account and a set of keys; subclasses supply status,
 * progress and the work itself. Key changes and listener notifications are not done inline but
 * queued as tasks on the shared executor. Adding keys registers the job with the cache router,
 * while removing keys or disposing unregisters it. Listeners live in a set that is created on
 * first use and cleared by dispose. Progress is forwarded only when its value differs from the
 * last one seen. Equality and hashing use only the account key.
 */
package jobs;

import app.access.ElementKey;
import app.access.KeyPair;
import app.codec2.ListenerSet;
import app.jobs.JobStopReason;
import async.SerialExecutor;
import listeners.JobListener;
import listeners.WeakJobListener;
import store.content.Content;
import sys.ArrayUtils;
import sys.Time;

import java.io.IOException;

public abstract class Job {

  public static final KeyPair ROOT = KeyPair.NIL;
  /**
   * One executor shared by every job: router updates and listener notifications are handed to it
   * rather than run on the caller's thread.
   */
  public static final SerialExecutor queue = new SerialExecutor("Jobs");

  public KeyPair[] items;

  private Content account;
  private ListenerSet<JobListener> listeners;
  private int lastState = 0;
  private long startTime;
  /**
   * Static, so additions and removals on any job's item array are serialized against each other,
   * not just within one job.
   */
  private static Object lock = new Object();

  public Job(Content account, KeyPair... items) {
    assert items.length > 0;
    this.items = items;
    this.account = account;
    this.startTime = Time.millis();
  }

  public Content getAccount() {
    return account;
  }

  /**
   * Notifies first so the queued state task still captures the listener set before it is cleared,
   * then unregisters every current key.
   */
  public final void dispose() {
    notifyStateChanged("dispose");
    listeners = null;
    removeItems(items);
  }

  public final void putItems(KeyPair... paramArrayOfKeyPair) {
    queue.execute(new FolderRemoveTask(this, paramArrayOfKeyPair));
  }

  private void removeItems(KeyPair... paramVarArgs) {
    queue.execute(new FolderAddTask(this, paramVarArgs));
  }

  /**
   * Example: with two keys, adding a new one grows the array to three, so added is true and only
   * that key is registered. Adding a duplicate leaves the length at two and queues nothing.
   */
  public final void addItem(KeyPair element) {
    boolean added;
    int prevSize;
    synchronized (lock) {
      prevSize = items.length;
      items = ArrayUtils.addIfAbsent(items, element,
          new KeyPair[1 + items.length]);
      added = prevSize != items.length;
    }
    if (added) {
      putItems(element);
    }
  }

  public final KeyPair[] getItems() {
    KeyPair[] result = items;

    // The ROOT entry is hidden from callers; the stored array itself is left unchanged.
    if (ArrayUtils.containsElement(result, ROOT)) {
      result = ArrayUtils.removeElement(result, ROOT, new KeyPair[result.length - 1]);
    }
    return result;
  }

  public final String getProgressText() {
    return Integer.toString(getProgress()) + "%";
  }

  public final boolean isRunning() {
    return !isDone2();
  }

  /**
   * Removes every item with a matching element. The index is stepped back so the entry shifted
   * into slot i is checked too. Every match found is unregistered.
   */
  public void removeItem(ElementKey paramElement) {
    KeyPair[] removed = new KeyPair[0];
    synchronized (lock) {
      int i = 0;
      while (i < items.length) {
        if (items[i].getElement().equals(paramElement)) {
          removed = ArrayUtils.appendElement(removed, items[i], new KeyPair[removed.length + 1]);
          items = ArrayUtils.removeAt(items, i, new KeyPair[items.length - 1]);
          i--;
        }
        i++;
      }
    }

    if (removed.length > 0) {
      removeItems(removed);
    }

    if (items.length == 0) {
      JobStopReason reason = JobStopReason.FILE_DELETED;
    }
  }

  public abstract JobStatus getStatus();

  /**
   * Example: with lastState 40 and progress 55, this queues a task that reports a change of 15 and
   * a current value of 55. lastState is updated even when no listeners exist.
   */
  public void updateState() {
    byte b = getProgress();
    int j = lastState;
    if (b != j) {
      ListenerSet set = this.listeners;

      if (set != null) {
        queue.execute(new NotifyProgressTask(this, set, b, j));
      }

      this.lastState = b;
    }
  }

  public abstract byte getProgress();

  public abstract void execute() throws IOException, InterruptedException;

  public abstract boolean isDone2();

  public abstract String getName();

  public abstract void start();

  /**
   * State and error are read now, on the caller's thread, so listeners see the status at the time
   * of the call rather than when the task runs.
   */
  public final void notifyStateChanged(String paramObject) {
    ListenerSet set = this.listeners;
    IOException localIOException;
    app.jobs.JobStatus state;
    if (set != null) {
      state = getStatus().getState();
      localIOException = getStatus().getError();
      queue.execute(new NotifyStateTask(this, set, state, localIOException, paramObject));
    }
  }

  public final void addListener(JobListener listener) {
    assert listener != null;
    IOException error = null;
    JobStatus state = getStatus();
    app.jobs.JobStatus jobState;
    // The done check and the registration happen under the status object's monitor, so a listener
    // is either stored or handed the final error, never both.
    synchronized (state) {
      jobState = state.getState();

      if (jobState.isDone()) {
        error = state.getError();
      } else {
        ListenerSet set = this.listeners;
        if (set == null) {
          set = new ListenerSet();
          this.listeners = set;
        }
        set.addListener(listener);
      }
    }

    // Called directly on the caller's thread, once, with the current state. The error can be
    // non-null only when the job was already done.
    listener.onStateChanged(this, jobState, error);
  }

  public final void addWeakListener(JobListener paramJobListener) {
    addListener(new WeakJobListener(paramJobListener));
  }

  public final void removeListener(JobListener paramJobListener) {
    ListenerSet localListenerSet = this.listeners;

    if (localListenerSet != null) {
      localListenerSet.removeListener(paramJobListener);

    }

  }

  public boolean equals(Object paramObject) {
    // Two jobs are equal when their account keys are equal, whatever their items; hashCode matches
    // this.
    return !(paramObject instanceof Job) ? false : ((Job) paramObject).account.getKey().equals(this.account.getKey());
  }

  public int hashCode() {
    return this.account.getKey().hashCode();
  }

  public String toString() {
    return this.account.getKey().toString() + " for " + ArrayUtils.join(this.items);
  }
}
