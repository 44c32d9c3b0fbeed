/*
 * ResponseHandler callback that receives a certificate RawBlob, with the same signature as
 * AlertListener.
 */
package com.lanladex.device;

import app.certificate.RawBlob;
import net.talletra.ResponseHandler;

public interface NotifyListener extends ResponseHandler {
  void onCertificate(RawBlob rawBlob);
}
