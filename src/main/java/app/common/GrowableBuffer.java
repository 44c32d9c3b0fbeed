package app.common;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * Keeps a running estimate of encoded sizes and uses it to pick the size of newly
 * allocated byte buffers.
 */
public final class GrowableBuffer {

  protected int size;

  public GrowableBuffer() {
    this(1024);
  }

  public GrowableBuffer(int size) {
    this.size = size;
  }
  
  /**
   * Attempts a write in a dynamically growing buffer. If buf is not null, growing
   * stops and the overflow is rethrown once the data no longer fits into buf.
   */
  public final ByteBuffer encodeWithGrowth(BufferWriter obj, ByteBuffer buf) {
    int estimate = Math.max(size << 1, 100);
    
    int pos = buf == null ? 0 : buf.position();
    int remaining = buf == null ? 0 : buf.remaining();
    
    ByteBuffer b = ByteBuffer.allocate(estimate);

    while (true) {
      try {
        obj.toBytes(b);
        int used = b.position();
        size = (used + 3*size) / 4;
        break;
      }
      catch (BufferOverflowException e) {
        if (buf != null && (buf.remaining() < b.remaining() || estimate > remaining))
          // the target buffer has too little room, abort
          throw e;
        
        estimate <<= 1;
        b = ByteBuffer.allocate(estimate);
        if(buf != null)
          buf.position(pos);
        continue;
      }
    }

    return b;
  }

}
