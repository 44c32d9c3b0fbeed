/*
 * Base for remote error types that carry an optional SessionTag. An empty payload reads as no tag,
 * and a null tag writes zero bytes. Subclasses only supply a type id.
 */
package app.certificate;

import java.nio.ByteBuffer;

import rpc.errors.RemoteException;

public abstract class NullableRecord extends RemoteException {

  private SessionTag tag;

  @Override
  protected final void readCustomData(ByteBuffer data, int size) {
    if (size == 0) tag = null;
    else tag = SessionTag.read(data);
  }

  @Override
  protected final void writeCustomData(ByteBuffer data) {
    if (tag != null) tag.toBytes(data);
  }
}
