/*
 * ResponseHandler callback that is handed a byte array through onByteArray.
 */
package com.lanladex.device;

import net.talletra.ResponseHandler;

public interface ByteArrayListener extends ResponseHandler {
  void onByteArray(byte[] bytes);
}
