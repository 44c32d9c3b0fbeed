/*
 * Callback that receives a previous and a current PeerAddress through onDeviceReplaced.
 */
package com.lanladex.device;

import app.net.PeerAddress;
import net.talletra.ResponseHandler;

public interface DeviceReplaceListener extends ResponseHandler {
  void onDeviceReplaced(PeerAddress previousDevice, PeerAddress currentDevice);
}
