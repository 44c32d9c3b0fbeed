package com.lanladex.device;

import app.net.PeerAddress;
import net.talletra.ResultFuture;

public final class SequenceResult extends ResultFuture<PeerAddress> implements SequenceListener {

  private long sequence;

  /**
   * Blocks until setSequence has run, then gives the sequence rather than the address.
   */
  public final long signal() {
    awaitResult();
    return sequence;
  }

  @Override
  public final void setSequence(final PeerAddress peerAddress, final long sequence) {
    this.sequence = sequence;
    setValue(peerAddress);
  }
}
