/*
 * Serializes a message into a private scratch buffer, then writes it to an output buffer encrypted
 * with its SymmetricKey and the stored key ids. writeWith must be called before toBytes.
 */
package app.common;

import app.security.SymmetricKey;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

public final class PayloadWriter implements BufferWriter {
  public SymmetricKey codec;
  
  private ByteBuffer scratch;

  private int[] keyIds;
  
  public PayloadWriter(SymmetricKey codec) {
    this.codec = codec;
    this.scratch = ByteBuffer.allocate(500);
  }

  public final void writeWith(BufferWriter writer, int ... keyIds) {
    this.keyIds = keyIds;
    scratch.clear();
    while (true) {
      try {
        writer.toBytes(scratch);
        scratch.flip();
        break;
      }
      catch (BufferOverflowException e) {
        // Triples the capacity and retries the whole write on the fresh buffer, so 500 bytes
        // becomes 1500 and then 4500.
        this.scratch = ByteBuffer.allocate(scratch.capacity()* 3);
      }
    }
  }

  @Override
  public final void toBytes(ByteBuffer out) {
    codec.encrypt(scratch.slice(), out, this.keyIds);
  }

}
