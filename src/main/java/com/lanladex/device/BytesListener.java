/*
 * ResponseHandler callback that receives raw bytes through its single method onBytes.
 */
package com.lanladex.device;

import net.talletra.ResponseHandler;

public interface BytesListener extends ResponseHandler {
  void onBytes(byte[] bytes);
}
