/*
 * Remote error that carries no payload and is distinguished only by type id 7709.
 */
package app.invitation;

import rpc.errors.RemoteException;

public final class ControlMessageC extends RemoteException {

  @Override
  public final short getTypeId() {
    return 7709;
  }
}
