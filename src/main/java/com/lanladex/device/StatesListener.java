/*
 * Callback for DeviceLocator.sendDeviceIds replies, carrying groups of device ids plus one
 * DeviceState array.
 */
package com.lanladex.device;

import net.talletra.ResponseHandler;

public interface StatesListener extends ResponseHandler {
  void setStates(DeviceId[][] deviceIds, DeviceState[] states);
}
