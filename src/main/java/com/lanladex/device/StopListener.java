/*
 * ResponseHandler callback with a no-argument onStop notification.
 */
package com.lanladex.device;

import net.talletra.ResponseHandler;

public interface StopListener extends ResponseHandler {
  void onStop();
}
