package app.queue;

import app.access.ElementKey;
import app.codec2.Serializer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * An element key paired with a version that is incremented on each advance.
 */
public class VersionedKey {
    
  ElementKey key;
  private int version;
    
  public VersionedKey(ElementKey key) {
    this(key, 0);
  }

  private VersionedKey(ElementKey key, int version) {
    this.key = key;
    this.version = version;
  }
    
  /**
   * Expects the leading 1 that serialize writes. This is checked only when assertions are enabled.
   */
  public VersionedKey(ByteBuffer bb) {
    byte b = bb.get();
    assert b == 1;
    key = ElementKey.read(bb);
    version = bb.getInt();
  }

  /** Return a new VersionedKey with the given key and the next version */
  public final VersionedKey advance(ElementKey newKeyId) {
    // This instance is left unchanged. Past Integer.MAX_VALUE the version wraps to a negative
    // number.
    return new VersionedKey(newKeyId, version + 1);
  }

  /** Serialize the key and its version */
  public final byte[] serialize() {
    // 14 bytes = 1 marker byte + 4 version bytes, which leaves 9 bytes for the written key.
    ByteBuffer b = ByteBuffer.allocate(14);
    b.put((byte) 1);
    key.write(b);
    b.putInt(version);
    ((Buffer) b).flip();

    return Serializer.toByteArray(b);
  }
}
