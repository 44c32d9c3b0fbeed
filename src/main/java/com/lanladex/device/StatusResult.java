package com.lanladex.device;

import app.net.PeerAddress;
import net.talletra.ResultFuture;
import rpc.errors.RemoteException;

import java.util.concurrent.TimeoutException;

public final class StatusResult extends ResultFuture<PeerAddress> implements StatusListener {

  private boolean enabled;

  @Override
  public final void onStatusChanged(final PeerAddress peerAddress, final boolean enabled) {
    // Set before setValue completes the future with the address.
    this.enabled = enabled;
    setValue(peerAddress);
  }

  /**
   * Waits at most timeout ms for the reply. Null when none came in time or the server answered
   * with an error, that is when the device has no address to give.
   */
  public final PeerAddress awaitAddress(final int timeout) {
    try {
      return awaitWithTimeout(timeout);
    } catch (final TimeoutException e) {
      return null;
    } catch (final RemoteException e) {
      return null;
    }
  }
}
