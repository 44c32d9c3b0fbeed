/*
 * ResponseHandler callback that receives a ValidityStatus through onResponse.
 */
package com.lanladex.device;

import app.certificate.ValidityStatus;
import net.talletra.ResponseHandler;

public interface ResponseListener extends ResponseHandler {
  void onResponse(ValidityStatus validityStatus);
}
