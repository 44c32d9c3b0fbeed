/*
 * Remote error that carries no payload and is distinguished only by type id 7707.
 */
package app.invitation;

import rpc.errors.RemoteException;

public final class ControlMessageA extends RemoteException {
  @Override
  public final short getTypeId() {
    return 7707;
  }
}
