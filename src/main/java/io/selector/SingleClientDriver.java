package io.selector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import net.talletra.ChannelConnector;
import net.talletra.ManagedConnection;
import rpc.errors.DeadlineException;
import transport.PacketReader;
import transport.PacketSender;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.List;
import java.util.Vector;

public class SingleClientDriver implements Registrar, Driver {
  static final Logger LOG = LoggerFactory.getLogger(SingleClientDriver.class);

  /**
    * Open a selector, retrying once a second up to the given number of times
    * before giving up.
    */
  public static Selector openSelector(int retries)
      throws DeadlineException, InterruptedException {
    // With retries of 5 this makes up to six attempts, about five seconds apart in total, before
    // failing.
    while (true) {
      try {
        return Selector.open();
      } catch (final IOException e) {
        if (retries <= 0) {
          throw new DeadlineException(e);
        }
        retries -= 1;
        Thread.sleep(1000L);
      }
    }
  }

  // All instances created.
  private static final List<SingleClientDriver> instances =
    new Vector<SingleClientDriver>();
  private static final Object LOCK = new Object();

  /**
   * Assigned by the watcher thread once it runs, and null before that; wakeup checks for null.
   */
  Selector selector;

  /**
    * The driver client that is interacted with from both this and the driver's
    * main thread.
    */
  DriverClient client;

  /**
    * Keeps the watcher's select loop going while true.
    */
  boolean running;

  /**
    * The thread that runs the select loop.
    */
  private final Thread watcher;

  public SingleClientDriver(final java.lang.String prefix) {
    // Track all instances.
    synchronized (LOCK) {
      instances.add(this);
    }

    running = true;

    // The thread is only created here; init starts it after the client is set, since the thread
    // reads the client once at start.
    watcher =
    new DriverWatcher(this, "Single Client Driver Watcher - " + prefix);
    watcher.setDaemon(true);
  }

  /**
    * Connect the given request and response, and register the resulting
    * channel with this driver's selector.
    */
  @Override public final
  void register(
      final DriverClient client,
      final ManagedConnection conn,
      final PacketSender request,
      final PacketReader response)
      throws DeadlineException {
    try {
      final ChannelConnector controller = conn.connect(request, response);
      // Here the key's attachment is the InterestKey, unlike MultiClientDriver, which attaches the
      // client.
      final SelectionKey key = controller.register(selector);
      final InterestKey op = new InterestKey(key);
      key.attach(op);
      controller.setHandler(op);
      // Makes the watcher leave its current select or wait so the new channel is processed.
      wakeup(client);
    } catch (final ClosedChannelException e) {
      throw new DeadlineException(e);
    } catch (final InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new DeadlineException(e);
    }
  }

  @Override public final
  void init(final DriverClient client) {
    // init must run exactly once, before the watcher starts.
    assert this.client == null;
    this.client = client;
    watcher.start();
  }

  /**
    * Wake the selector, then lock the mutex and notify all waiting threads.
    */
  @Override public final
  void wakeup(final DriverClient client) {
    if (selector != null) {
      selector.wakeup();
    }
    // Releases the watcher if it is waiting on this driver's monitor because the client had no
    // work.
    synchronized (this) {
      notifyAll();
    }
  }

  @Override public String
  toString() {
    return getClass().getSimpleName() + "(" + client + ")";
  }
}
