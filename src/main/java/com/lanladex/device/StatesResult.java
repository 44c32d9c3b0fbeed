/*
 * Lets a caller block on a StatesListener reply. setStates keeps the states and completes the
 * future with the groups of device ids.
 */
package com.lanladex.device;

import net.talletra.ResultFuture;
import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

import java.util.concurrent.TimeoutException;

public final class StatesResult extends ResultFuture<DeviceId[][]> implements StatesListener {

  private DeviceState[] states;

  public final DeviceState[] signal() {
    await();
    return states;
  }

  @Override
  public final void setStates(final DeviceId[][] deviceIds, final DeviceState[] states) {
    // Stored before setValue so that signal, which reads states right after await returns, finds
    // them already set.
    this.states = states;
    setValue(deviceIds);
  }

  /**
   * Waits at most timeout ms for the states.
   */
  public final DeviceId[][] await(final int timeout)
      throws InterruptedException, ChainedIOException, RemoteException, TimeoutException {
    return awaitWithTimeout(timeout);
  }
}
