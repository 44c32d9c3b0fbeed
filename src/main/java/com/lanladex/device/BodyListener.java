/*
 * ResponseHandler callback that receives a response body as raw bytes.
 */
package com.lanladex.device;

import net.talletra.ResponseHandler;

public interface BodyListener extends ResponseHandler {
  void onBody(byte[] body);
}
