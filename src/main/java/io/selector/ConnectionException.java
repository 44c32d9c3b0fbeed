package io.selector;

/**
 * A driver client's connection is gone; carries what ended it.
 */
public class ConnectionException extends Exception {

  public ConnectionException(Throwable cause) {
    super(cause);
  }
}
