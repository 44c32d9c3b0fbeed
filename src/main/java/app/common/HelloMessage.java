package app.common;

import app.codec2.Serializer;
import app.crypto.PublicKey;
import app.security.SymmetricKey;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

/**
 * A Hello message carrying a symmetric key, encrypted with the remote public key.
 *
 */

public class HelloMessage extends RoutedMessage {
    

  private ByteBuffer payload;
  
  

  /**
   * 
   * @param remote
   *          public key the payload is encrypted with
   * @param key
   *          symmetric key written into the payload
   * @param trailer
   *          optional text appended to the payload
   */
  public HelloMessage(PublicKey remote, SymmetricKey key, String trailer) {
    
    ByteBuffer buf = ByteBuffer.allocate(120 + (trailer == null ? 0 : trailer.length() * 4 + 16));

    byte[] sequence = new byte[18];
    new SecureRandom().nextBytes(sequence);
    buf.put(sequence);
    assert buf.position() == 18;
    key.writeTo(buf);
    buf.put(HelloMessage.trailer);

    if (trailer != null)
      Serializer.writeString(trailer, buf);

    buf.flip();
    payload = remote.encrypt(buf);

  }

  @Override
  public void toBytes(ByteBuffer out) {
    super.toBytes(out);
    out.put(this.payload.slice());
  }
  
  @Override
  public final byte getType() {
    return -8;
  }

  public final boolean isBroadcast() {
    return false;
  }

  @Override 
  public final boolean isAck() {
    return false;
  }
  
  @Override
  public final byte getKind() {
    return -1;
  }


  private static final byte[] trailer = 
  {-28, -21, -4, 110, -1, -88, 114, -4, 38, -97, 100, 102, -76, 14, -100, 123};

  public final PartitionKey getKey() {
    return PartitionKey.ZERO;
  }
}
