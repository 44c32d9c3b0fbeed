package com.lanladex.device;

import app.net.PeerAddress;
import net.talletra.ResultFuture;

public final class StatusResult extends ResultFuture<PeerAddress> implements StatusListener {

  private boolean enabled;

  @Override
  public final void onStatusChanged(final PeerAddress peerAddress, final boolean enabled) {
    // Set before setValue completes the future with the address.
    this.enabled = enabled;
    setValue(peerAddress);
  }
}
