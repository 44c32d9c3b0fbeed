package com.lanladex.device;

import app.net.PeerAddress;
import net.talletra.ResultFuture;
import rpc.errors.RemoteException;

import java.util.concurrent.TimeoutException;

public final class SequenceResult extends ResultFuture<PeerAddress> implements SequenceListener {

  private long sequence;

  /**
   * Blocks until setSequence has run, then gives the sequence rather than the address.
   */
  public final long signal() {
    await();
    return sequence;
  }

  @Override
  public final void setSequence(final PeerAddress peerAddress, final long sequence) {
    this.sequence = sequence;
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
