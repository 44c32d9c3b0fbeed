/*
 * Callback that BytesResult implements, so DeviceLocator.encode can block until setResult delivers
 * the reply bytes.
 */
package com.lanladex.device;

import net.talletra.ResponseHandler;

public interface BytesResultListener extends ResponseHandler {
  void setResult(byte[] bytes);
}
