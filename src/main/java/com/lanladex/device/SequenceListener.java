/*
 * Callback that replies to DeviceLocator.sendDeviceSequence with a peer address and a long
 * sequence.
 */
package com.lanladex.device;

import app.net.PeerAddress;
import net.talletra.ResponseHandler;

public interface SequenceListener extends ResponseHandler {
  void setSequence(PeerAddress peerAddress, long sequence);
}
