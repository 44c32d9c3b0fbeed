package io.selector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import net.talletra.ChannelConnector;
import net.talletra.ManagedConnection;
import sys.QueueWorker;
import sys.Time;
import transport.PacketReader;
import transport.PacketSender;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

/**
  * One instance of this thing manages i/o for any number of requests/response
  * cycles across any number of destinations.
  *
  * <p>Concurrency:<ol>
  *
  * <li>Once the thread begins, the selector is opened, the pending list is
  * swapped with the spare list, and pending work is processed.
  *
  * <li>New work may be added to the pending list again while it is processed.
  * </ol>
  */
public class MultiClientDriver
    extends Thread
    implements Registrar, Driver {
  /**
   * The explicit checks below throw AssertionError only when assertions are enabled for this
   * class.
   */
  static final boolean assertionsOff = !MultiClientDriver.class.desiredAssertionStatus();
  private static final Logger LOG = LoggerFactory.getLogger(MultiClientDriver.class);

  /**
    * Marks a client that is queued to be processed on the selector thread.
    */
  static final Object READY = 1;

  /**
    * Indicates that a connection attempt has been delegated to the channel
    * opener and response is awaited.
    */
  static final Object PENDING = 2;

  /**
   * Set by run and cleared by shutdown; other threads read it through a local copy.
   */
  private Selector selector;

  /**
    * Indicates that the selector is closing or closed.
    */
  private Throwable failure;

  /**
    * Clients queued for the selector thread.
    */
  private ArrayList<DriverClient> pending;

  /**
    * The sibling of the mutating {@link #pending} collection. Doesn't do
   * anything useful until the two trade places.
    */
  private ArrayList<DriverClient> spare;

  /**
    * Opens connections.
    */
  private final QueueWorker<Runnable> opener;

  public
  MultiClientDriver(final java.lang.String prefix) {
    super(prefix);
    this.setDaemon(true);
    pending = new ArrayList<DriverClient>();
    spare = new ArrayList<DriverClient>();
    opener = new ChannelOpener(this, "Channel opener");
    // The select loop starts before the constructor returns; selector stays null until run opens
    // it.
    this.start();
  }

  @Override public void
  interrupt() {
    // Also wakes the selector, so the loop reaches its interrupt check promptly.
    super.interrupt();
    wakeSelector();
  }

  private void
  wakeSelector() {
    // Local copy, because shutdown may set the field to null in between.
    final Selector s = selector;
    if (s != null) {
      s.wakeup();
    }
  }

  /**
    * Select loop: processes queued and selected clients, and every five
    * seconds all registered clients.
    */
  @Override public final void
  run() {
    Throwable failure = null;
    try {
      selector = SingleClientDriver.openSelector(5);
      // Every 5000 ms the loop makes a full pass over all registered keys instead of a select.
      long now = Time.millis(), deadlineIn = now + 5000L;
      while (true) {
        if (deadlineIn > now) {
          assert deadlineIn - now > 0;
          // The extra 50 ms lets the select outlast the deadline, so the next pass takes the
          // full-scan branch. Example: now 1000, deadline 6000 gives select(5050). A wakeup can
          // return early.
          selector.select(deadlineIn - now + 50L);
          if (Thread.interrupted()) {
            throw new InterruptedException();
          }

          // Register and process the queued clients.
          dispatchPending();

          // Process the clients whose keys were selected.
          processSelected();
        } else {
          // Process all registered clients.
          checkCancelled();
          // Only this branch moves the deadline, and only after a full scan.
          deadlineIn = now + 5000L;
        }
        now = Time.millis();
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
    } catch (final Throwable e) {
      // Other checked exceptions are passed on undeclared, after a shutdown
      // without a cause.
      throw sneakyThrow(e);
    } finally {
      // The loop only exits by exception. On the undeclared-throw path failure is still null, so
      // clients are told of a shutdown without a cause.
      shutdown(failure);
    }
  }

  private Iterator<SelectionKey>
  processSelected() {
    final Iterator<SelectionKey> selectedKeys =
    selector.selectedKeys().iterator();
    while (selectedKeys.hasNext()) {
      final SelectionKey key = selectedKeys.next();
      try {
        final DriverClient client = (DriverClient) key.attachment();
        client.process(this);
        // Removed only after processing, so a key whose process threw a RuntimeException stays in
        // the selected set.
        selectedKeys.remove();
      } catch (final ConnectionException e) {
        // A client only throws ConnectionException after its channel is closed and its key
        // cancelled; the checks assert that.
        if (!assertionsOff && key.channel().isOpen()) {
          throw new AssertionError();
        }
        if (!assertionsOff && key.isValid()) {
          throw new AssertionError();
        }
        selectedKeys.remove();
      }
    }
    return selectedKeys;
  }

  private Collection<DriverClient>
  dispatchPending() {
    // The swap happens under the lock, but processing does not. This lets register, wakeup and
    // OpenTask add to the new pending list meanwhile.
    final Collection<DriverClient> active = swapQueues();
    for (final DriverClient client : active) {
      try {
        client.process(this);
      } catch (final ConnectionException e) {}
    }
    return active;
  }

  private void
  checkCancelled() {
    for (final SelectionKey key : selector.keys()) {
      final DriverClient client = (DriverClient) key.attachment();
      try {
        client.process(this);
      } catch (final ConnectionException e) {
        if (!assertionsOff && key.channel().isOpen()) {
          throw new AssertionError();
        }
        if (!assertionsOff && key.isValid()) {
          throw new AssertionError();
        }
      }
    }
  }

  /**
    * Disable all connectivity, and report errors to pending handlers.
    */
  private void
  shutdown(final Throwable cause) {
    // Clients are told of the failure outside of the lock.
    final ArrayList<DriverClient> clients = new ArrayList<DriverClient>();
    try {
      LOG.info("Shutting down " + this, cause);
      synchronized (this) {
        // failure is set under the same lock that enqueue holds, so any enqueue after this point
        // throws ChannelClosedException.
        failure = cause;
        clients.addAll(pending);
        pending = null;
        spare = null;
        if (selector != null) {
          for (final SelectionKey key : selector.keys()) {
            // Attachments are DriverClients here, since swapQueues attaches the client to each key
            // it registers.
            clients.add((DriverClient) key.attachment());
          }
          try {
            selector.close();
          } catch (final IOException e2) {
            // The close failure propagates, but the selector is still cleared and clients are
            // still told in the outer finally.
            throw new RuntimeException(e2);
          } finally {
            selector = null;
          }
        }
      }
    } finally {
      // Clients are notified outside the lock, so their callbacks cannot contend with threads
      // waiting on the driver. cause may be null.
      for (final DriverClient client : clients) {
        client.setError(cause);
      }
    }
  }

  /**
    * Swap {@link #pending} with {@link #spare}, then register the clients
    * whose channels have been opened and drop those still being opened.
    * Returns the clients left to process.
    */
  private synchronized Collection<DriverClient>
  swapQueues() {
    // The two lists trade roles on each pass: pending becomes the emptied spare, and list holds
    // what was queued until now.
    final ArrayList<DriverClient> list = pending;
    pending = spare;
    pending.clear();
    spare = list;
    for (int i = 0; i < list.size(); i += 1) {
      final DriverClient client = list.get(i);
      final Object state = client.getState();
      // Clearing the state to null lets a later wakeup or register queue this client again.
      if (state == MultiClientDriver.READY) {
        client.setResult(null);
      } else if (state instanceof ChannelConnector) {
        final ChannelConnector opener = (ChannelConnector) client.getState();
        try {
          // Runs on the selector thread, since only run reaches swapQueues.
          final SelectionKey key = opener.register(selector);
          final InterestKey ichie = new InterestKey(key);
          key.attach(client);
          opener.setHandler(ichie);
          client.setResult(null);
        } catch (final ClosedChannelException e) {
          throw new RuntimeException(e);
        }
      } else {
        // Removing and stepping back keeps i on the element that moved into this slot.
        list.remove(i);
        i -= 1;
        // Still being opened; the open task queues it again when done.
        if (!assertionsOff && state != PENDING) {
          throw new AssertionError(state + ", " + list.contains(client) + ", " + client);
        }
      }
    }
    return list;
  }

  /**
    * After the channel opens, and completion is enqueued, the selector thread
    * should pick up the new channel and begin communication immediately.
    */
  @Override public synchronized final void
  register(
      final DriverClient client,
      final ManagedConnection conn,
      final PacketSender request,
      final PacketReader response) {
    // Client states run null, then PENDING, then a ChannelConnector, then null again after
    // registration. A call in any non-null state is ignored.
    if (client.getState() == null) {
      client.setResult(PENDING);
      opener.submit(new OpenTask(this, conn, request, response, client));
    }
  }

  @Override public final void
  init(final DriverClient client) {}

  /**
    * Enqueue a job and wake the selector.
    */
  @Override public final synchronized void
  wakeup(final DriverClient client) {
    // Don't enqueue if already pending work!
    if (client.getState() == null) {
      client.setResult(MultiClientDriver.READY);
      try {
        enqueue(client);
      } catch (final ChannelClosedException e) {
        throw sneakyThrow(e);
      }
    }
  }

  protected final void
  enqueue(final DriverClient client) throws ChannelClosedException {
    // Callers must hold the driver's lock. wakeup is synchronized and OpenTask locks the driver,
    // which orders this check against shutdown.
    if (failure != null) {
      throw new ChannelClosedException(failure);
    }
    // swapQueues dispatches on the state, so a queued client must carry one.
    if (!assertionsOff && client.getState() == null) {
      throw new AssertionError();
    }
    pending.add(client);
    wakeSelector();
  }

  /**
    * Return up to 10 keys, without relying on the selector's lock.
    */
  private Collection<DriverClient>
  snapshotKeys() {
    // Read without the driver's lock. A concurrent change to the key set cuts the list short
    // instead of failing toString. The cap of 10 keeps log lines short.
    final ArrayList<DriverClient> r =
      new ArrayList<DriverClient>();
    try {
      final Selector s = selector;
      if (s != null) for (final SelectionKey key : s.keys()) {
        r.add((DriverClient) key.attachment());
        if (r.size() >= 10) break;
      }
    } catch (final ConcurrentModificationException e) {
      // Return best-effort trace without throwing.
    }
    return r;
  }

  @Override public java.lang.String
  toString() {
    return super.toString() + " for " + snapshotKeys();
  }

  /**
   * The unchecked cast lets a checked Throwable propagate undeclared. The return type lets callers
   * write throw.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException
  sneakyThrow(final Throwable thrown) throws T {
    throw (T) thrown;
  }
}
