package async2;

import app.access.KeyPair;

public final class LoadFuture<V> {
  final Object lock = new Object();
  boolean done = false;
  Exception error;

  public LoadFuture(KeyPair key) {
    this.request = key;
    timeoutMs = 10000;
  }

  /**
   * Waits at most 10000 ms. On timeout, null is returned with no error. An error takes precedence
   * over a result.
   */
  public final V get() throws Exception {
    if (!done) {
      synchronized (lock) {
        if (!done) {
          if (timeoutMs == 0) {
            lock.wait();
          }
          else {
            lock.wait(timeoutMs);
          }
        }
      }
    }
    if (error != null) {
      throw error;
    }
    else {
      return result;
    }
  }

  protected final void set(V result) {
      // A later call overwrites an earlier result.
      synchronized (lock) {
          done = true;
          this.result = result;
          lock.notifyAll();
      }
  }

  private final int timeoutMs;
  private V result;
  public final KeyPair request;

}
