package io.selector;

import java.io.IOException;
import java.io.InterruptedIOException;

// Wait for one or more connectors/channels to need attention. Stop by
// interrupting the thread.
final class DriverWatcher extends Thread {
  final SingleClientDriver owner;

  DriverWatcher(final SingleClientDriver owner, final String name) {
    super(name);
    this.owner = owner;
  }

  @Override public final void
  run() {
    Throwable failure = null;
    final DriverClient client = owner.client;
    assert client != null;
    try {
      owner.selector = SingleClientDriver.openSelector(5);
      while (owner.running) {
        // Zero keys means a timeout or a wakeup. The readiness check and the wait happen under the
        // driver's lock, so a notifyAll from wakeup cannot slip in between them and be lost.
        if (owner.selector.select(1000L) == 0) {
          synchronized (owner) {
            if (!client.isReady()) {
              owner.wait();
            }
          }
        }
        // Clears the interrupt flag as it reads it, so the exit is reported as an
        // InterruptedException.
        if (Thread.interrupted()) {
          throw new InterruptedException();
        }
        client.process(owner);
      }
    } catch (final InterruptedException e) {
      failure = e;
    } catch (final InterruptedIOException e) {
      failure = e;
    } catch (final RuntimeException e) {
      failure = e;
      throw e;
    } catch (final Error e) {
      failure = e;
      throw e;
    } catch (final IOException e) {
      failure = e;
      SingleClientDriver.LOG.warn("Selector problem", e);
    } catch (final ConnectionException e) {
      // The client is handed no error in this case.
    } catch (final Throwable e) {
      // Other checked exceptions are passed on undeclared, with no error for
      // the client.
      throw sneakyThrow(e);
    } finally {
      // failure is null when the loop ended because running became false, or on a
      // ConnectionException.
      client.setError(failure);
      if (owner.selector != null) try {
        owner.selector.close();
      } catch (final IOException e) {}
    }
  }

  @Override
  public final String toString() {
    return owner.toString();
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException
  sneakyThrow(final Throwable thrown) throws T {
    throw (T) thrown;
  }
}
