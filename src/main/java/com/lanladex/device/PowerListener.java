/*
 * ResponseHandler callback that reports a boolean enabled flag through onPowerChanged.
 */
package com.lanladex.device;

import net.talletra.ResponseHandler;

public interface PowerListener extends ResponseHandler {
  void onPowerChanged(boolean enabled);
}
