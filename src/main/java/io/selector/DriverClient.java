package io.selector;

public interface DriverClient {
  /**
    * Store a value for the driver. Values passed to this method may be
    * retrieved by calling {@link #getState} later.
    */
  void setResult(Object o);

  /**
   * May receive null: drivers call this when they stop, whether or not a failure was recorded.
   */
  void setError(Throwable cause);

  /**
    * Do the client's pending work, registering channels with the given
    * registrar as needed.
    */
  void process(Registrar registrar) throws ConnectionException;

  /**
    * True when the client has work to do, so the driver should not wait.
    */
  boolean isReady() throws ConnectionException;

  /**
    * Return the object last passed to {@link #setResult}.
    */
  Object getState();
}
