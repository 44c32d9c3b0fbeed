package sync;

/**
 * Thrown by a diff against an element with the same key, nonce and version.
 */
public final class StaleVersionException extends Exception{
  /**
   * Carries no message; the exception type alone is the signal.
   */
  public StaleVersionException() {
    super();
  }
}
