/*
 * Abstract base for responses. Serialization writes only the type byte inherited from Message2,
 * and each subclass decides in handle what to do with its envelope.
 */
package app.common;

import java.nio.ByteBuffer;

public abstract class ResponseMessage extends Message2 {

  public ResponseMessage() {
    super();
  }

  public ResponseMessage(ByteBuffer stream) {
    super(stream);
    assert stream != null;
  }

  @Override
  public void toBytes(ByteBuffer out) {
    super.toBytes(out);
    assert out != null;
  }

  // ----------
  // debug stuff

  @Override
  public String toString() {
    return super.toString();
  }

  public abstract void handle(Object envelope);

}
