/*
 * ResponseHandler callback that receives header bytes through onHeader.
 */
package com.lanladex.device;

import net.talletra.ResponseHandler;

public interface HeaderListener extends ResponseHandler {
  void onHeader(byte[] header);
}
