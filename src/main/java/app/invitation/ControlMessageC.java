package app.invitation;

import rpc.errors.RemoteException;

public final class ControlMessageC extends RemoteException {

  @Override
  public final short getSize() {
    return 7709;
  }
}
