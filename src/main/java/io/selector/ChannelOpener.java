/*
 * Runs queued connection-opening tasks for a MultiClientDriver through the QueueWorker base class.
 */
package io.selector;

import sys.QueueWorker;

final class ChannelOpener extends QueueWorker {
  final MultiClientDriver owner;
  ChannelOpener(final MultiClientDriver owner, final java.lang.String prefix) {
    super(prefix);
    this.owner = owner;
  }
  /**
   * Every queued task must be a Runnable, or the cast fails.
   */
  @Override protected final void
  process(final Object task) {
    ((Runnable) task).run();
  }
  @Override public final java.lang.String
  toString() {
    return "Channel opener for " + owner.toString();
  }
}
