/*
 * ResponseHandler callback that receives payload bytes through onPayload.
 */
package com.lanladex.device;

import net.talletra.ResponseHandler;

public interface PayloadListener extends ResponseHandler {
  void onPayload(byte[] payload);
}
