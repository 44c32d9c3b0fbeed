/*
 * ResponseHandler callback that receives encoded bytes through onEncoded.
 */
package com.lanladex.device;

import net.talletra.ResponseHandler;

public interface EncodedListener extends ResponseHandler {
  void onEncoded(byte[] encoded);
}
