/*
 * Receives each reassembled packet. PacketReader.hasPendingWork reports isBusy.
 */
package transport;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

public interface PacketHandler {

  void onPacket(PacketHeader hdr, ByteBuffer payload, SocketAddress source);
  
  boolean isBusy();
}
