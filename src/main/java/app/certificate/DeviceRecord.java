/*
 * Remote error type 7704 that carries an optional device id. A zero-size custom payload reads back
 * as null, and a null id writes no bytes, so the absent case round-trips.
 */
package app.certificate;

import com.lanladex.device.DeviceId;

import java.nio.ByteBuffer;

import rpc.errors.RemoteException;

public final class DeviceRecord extends RemoteException {
  private DeviceId deviceId;

  @Override
  protected final void readCustomData(ByteBuffer data, int size) {
    if (size == 0) deviceId = null;
    else deviceId = DeviceId.readFromBuffer(data);
  }

  @Override
  protected final void writeCustomData(ByteBuffer data) {
    if (deviceId != null) deviceId.toBytes(data);
  }

  @Override
  public final short getTypeId() {
    return 7704;
  }
}
