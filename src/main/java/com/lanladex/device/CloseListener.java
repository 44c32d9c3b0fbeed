/*
 * ResponseHandler callback with a no-argument onClose notification.
 */
package com.lanladex.device;

import net.talletra.ResponseHandler;

public interface CloseListener extends ResponseHandler {
  void onClose();
}
