/*
 * Runtime exception that records the message type byte no parser recognised.
 */
package app.common;

public final class UnknownMessageException extends RuntimeException {

  private byte type;
  
  public UnknownMessageException(byte type) {
    super("unknown message type: " + type);
    this.type = type;
  }
  

  
}
