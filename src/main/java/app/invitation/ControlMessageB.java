package app.invitation;

import rpc.errors.RemoteException;

public final class ControlMessageB extends RemoteException {
  @Override
  public final short getSize() {
    return 7708;
  }
}
