/*
 * Callback contract, as a ResponseHandler, that receives a certificate RawBlob through
 * onCertificate.
 */
package com.lanladex.device;

import app.certificate.RawBlob;
import net.talletra.ResponseHandler;

public interface AlertListener extends ResponseHandler {
  void onCertificate(RawBlob rawBlob);
}
