package io.selector;

public interface Driver {
  /**
   * Called once before use; the single-client driver starts its watcher thread here.
   */
  void init(DriverClient client);

  /**
    * May be called by outside of the driver's thread for the purpose of
    * interrupting its wait state.
    */
  void wakeup(DriverClient client) throws ChannelClosedException;
}
