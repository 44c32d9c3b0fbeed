/*
 * Lets a client hand a connection and its request/response pair to a driver, which may throw
 * DeadlineException.
 */
package io.selector;

import net.talletra.ManagedConnection;
import rpc.errors.DeadlineException;
import transport.PacketReader;
import transport.PacketSender;

public interface Registrar {
  void register(
      DriverClient client,
      ManagedConnection conn,
      PacketSender request,
      PacketReader response)
    throws DeadlineException;
}
