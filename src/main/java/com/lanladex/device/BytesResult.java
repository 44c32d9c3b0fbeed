package com.lanladex.device;

import net.talletra.ResultFuture;

/**
 * Future that DeviceLocator.encode waits on, completed by setResult.
 */
public final class BytesResult extends ResultFuture<byte[]> implements BytesResultListener {

  /**
   * @see com.lanladex.device.BytesResultListener#setResult
   */
  @Override
  public final void setResult(final byte[] result) {
    setValue(result);
  }
}
