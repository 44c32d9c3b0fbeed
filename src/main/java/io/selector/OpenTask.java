/*
 * Opens one client's connection away from the selector thread, then, under the driver's lock,
 * stores the connector as the client's state and queues the client for the driver. A deadline
 * failure instead marks the client READY and queues it, and interruption or a shut-down driver is
 * passed to the client through setError.
 */
package io.selector;

import net.talletra.ChannelConnector;
import net.talletra.ManagedConnection;
import rpc.errors.DeadlineException;
import transport.PacketReader;
import transport.PacketSender;

final class OpenTask implements Runnable {
  final MultiClientDriver driver;

  private final ManagedConnection channel;
  private final PacketSender request;
  private final PacketReader response;
  private final DriverClient client;

  OpenTask(
      final MultiClientDriver d,
      final ManagedConnection conn,
      final PacketSender request,
      final PacketReader response,
      final DriverClient c) {
    driver = d;
    this.channel = conn;
    this.request = request;
    this.response = response;
    client = c;
  }

  @Override public final void
  run() {
    try {
      try {
        assert !channel.isConnected();
        ChannelConnector controller =
          channel.connect(request, response);
        try {
          synchronized (driver) {
            assert client.getState() == MultiClientDriver.PENDING;
            client.setResult(controller);
            controller = null;
            driver.enqueue(client);
          }
        } finally {
          // Closes the connector only if the hand-off failed before its reference was cleared,
          // since after that the client's state holds it.
          if (controller != null) {
            controller.closeChannel();
          }
        }
      } catch (final DeadlineException e) {
        synchronized (driver) {
          assert client.getState() == MultiClientDriver.PENDING;
          client.setResult(MultiClientDriver.READY);
          driver.enqueue(client);
        }
      }
    } catch (final InterruptedException e) {
      client.setError(e);
      // Restores the interrupt flag so the opener thread still sees it was interrupted.
      Thread.currentThread().interrupt();
    } catch (final ChannelClosedException e) {
      client.setError(e);
    }
  }
}
