/*
 * Holds one loaded value, or one exception, for a caller blocked in get(). All state is guarded by
 * a single lock object that LoadCallback also uses; set() and the callback's error path mark it
 * done and wake every waiter.
 */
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

  public final V get() throws Exception {
    synchronized (lock) {
      // Deadline in nanoseconds: with the 10000 ms set by the constructor, it is now plus
      // 10,000,000,000 ns.
      long deadline = System.nanoTime() + timeoutMs * 1000000L;
      while (!done) {
        if (timeoutMs == 0) {
          lock.wait();
        }
        else {
          long remainingMs = (deadline - System.nanoTime()) / 1000000L;
          if (remainingMs <= 0) {
            // Once the deadline passes, the loop ends without a result, so get() returns null
            // unless an error was stored.
            break;
          }
          lock.wait(remainingMs);
        }
      }
      if (error != null) {
        throw error;
      }
      else {
        return result;
      }
    }
  }

  protected final void set(V result) {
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
