/*
 * Each status is encoded as one ordinal byte, which read uses to index values(). Reordering the
 * constants therefore changes their wire meaning, and any byte outside 0 to 3 throws
 * ArrayIndexOutOfBoundsException.
 */
package app.certificate;

import java.nio.ByteBuffer;

public enum ValidityStatus {

  VALID, EXPIRED, REVOKED, UNKNOWN;

  public final void write(ByteBuffer buffer) {
    buffer.put((byte) ordinal());
  }

  public static ValidityStatus read(ByteBuffer buffer) {
    return values()[buffer.get()];
  }
}
