/*
 * ResponseHandler callback that receives device ids together with an array of peer addresses.
 */
package com.lanladex.device;

import app.net.PeerAddress;
import net.talletra.ResponseHandler;

public interface DeviceListListener extends ResponseHandler {
  void onDevicesChanged(DeviceId[] deviceIds, PeerAddress[] addresses);
}
