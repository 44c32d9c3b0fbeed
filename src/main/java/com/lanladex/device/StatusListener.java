/*
 * Callback for DeviceLocator.sendDeviceStatus replies, giving a peer address and an enabled flag.
 */
package com.lanladex.device;

import app.net.PeerAddress;
import net.talletra.ResponseHandler;

public interface StatusListener extends ResponseHandler {
  void onStatusChanged(PeerAddress peerAddress, boolean enabled);
}
