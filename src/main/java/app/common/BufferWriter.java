package app.common;

import java.nio.ByteBuffer;

/**
 * Application level messages uses this.
 *
 */

public interface BufferWriter {

  void toBytes(ByteBuffer buf);
    
}
