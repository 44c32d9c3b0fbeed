package app.common;

import rpc.errors.ChainedIOException;
import rpc.errors.RemoteException;

import java.nio.ByteBuffer;

/**
 * Message that carries a partition key and the error of a failed request.
 *  
 */

public abstract class RoutedMessage extends Message2  {

  protected RemoteException error;

  public RoutedMessage() {
    super();
  }
  
  public RoutedMessage(ByteBuffer buf) {
    super(buf);
  }

  /** Sets the error wrapped from the given exception. */
  public final void onConnectionError(ChainedIOException e) {
    error = RemoteException.wrap(e);
  }

  public final void onProtocolError(RemoteException e) {
    error = e;
  }
  

  @Override
  public void toBytes(ByteBuffer out) {
    super.toBytes(out);
  }
  
  
  /**
   * @return the kind of this message.
   */
  public abstract byte getKind();
  
  // -------------
  // debug stuff
  
  @Override
  public String toString() {
    return getClass().getName();
  }
  
  public abstract boolean isBroadcast();
  public boolean isAck() {
    return this.isBroadcast();
  }
  
  public abstract PartitionKey getKey();
  
  // -----------------
  // LEGACY CONVERSION STUFF
  
  public ResponseMessage createResponse(ByteBuffer b) {
    throw new RuntimeException("you should have used the legacy factory for " + this.getClass().getSimpleName());
  }

  public RemoteException readError(ByteBuffer in) {
    return RemoteException.decode(in);
  }

  public static boolean isLegacy() {
    return false;
  }
  
  public static boolean isCompressed() {
    return false;
  }
  
}
