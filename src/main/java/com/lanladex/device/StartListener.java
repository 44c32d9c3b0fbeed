/*
 * ResponseHandler callback with a no-argument onStart notification.
 */
package com.lanladex.device;

import net.talletra.ResponseHandler;

public interface StartListener extends ResponseHandler {
  void onStart();
}
