package io.selector;

/**
  * Indicates that an operation has failed because the driver had already shut
  * down.
  */
public final class ChannelClosedException extends java.lang.Exception {

  public ChannelClosedException() {}

  /**
   * Carries the driver's recorded failure, which enqueue passes here when it refuses new work.
   */
  public ChannelClosedException(final java.lang.Throwable cause) {
    super(cause);
  }
}
