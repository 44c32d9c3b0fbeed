package io.selector;

import java.nio.channels.SelectionKey;

/**
  * Thread-safe changes to the interest set of a {@code SelectionKey}.
  */
public final class InterestKey implements InterestControl {
  /**
    * The key whose interest set is changed.
    */
  private final java.nio.channels.SelectionKey key;

  public InterestKey(final java.nio.channels.SelectionKey key) {
    this.key = key;
  }

  /**
    * Control whether the connector should take additional inputs, and report
    * this state to the selector thread.
    */
  @Override public final synchronized void
  setReadInterest(final boolean enabled) {
    // Reading and writing interestOps are separate calls. Synchronizing both setters keeps a
    // concurrent change to the other bit from being lost. For example, clearing read on
    // OP_READ|OP_WRITE (1|4 = 5) leaves 4.
    if (enabled) {
      key.interestOps(key.interestOps() | SelectionKey.OP_READ);
    } else {
      key.interestOps(key.interestOps() & ~SelectionKey.OP_READ);
    }
  }

  /**
    * Control whether the selector reports the channel as ready for writing.
    */
  @Override public final synchronized void
  setWriteInterest(final boolean enabled) {
    if (enabled) {
      key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
    } else {
      key.interestOps(key.interestOps() & ~SelectionKey.OP_WRITE);
    }
  }

  @Override public final String
  toString() {
    String r;
    // interestOps and readyOps throw once the key is cancelled, so toString still returns text for
    // a dead key.
    try {
      r = "interested: " + key.interestOps() + ", ready: " + key.readyOps();
    } catch (final java.nio.channels.CancelledKeyException e) {
      r = "cancelled: " + e.toString();
    }
    return r;
  }
}
