package io.selector;

/**
 * InterestKey implements this by changing the interest set of a SelectionKey, and may be called
 * from any thread.
 */
public interface InterestControl {
  /**
    * Control whether the connector takes additional inputs, and reports the
    * fact to the selector thread.
    */
  void setReadInterest(final boolean enabled);

  /**
    * Control whether the connector emits outputs, as long as they are
    * available, and reports the fact to the selector thread.
    */
  void setWriteInterest(final boolean enabled);
}
