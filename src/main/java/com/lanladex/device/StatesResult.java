package com.lanladex.device;

import net.talletra.ResultFuture;

public final class StatesResult extends ResultFuture<DeviceId[][]> implements StatesListener {

  private DeviceState[] states;

  public final DeviceState[] signal() {
    awaitResult();
    return states;
  }

  @Override
  public final void setStates(final DeviceId[][] deviceIds, final DeviceState[] states) {
    this.states = states;
    setValue(deviceIds);
  }
}
