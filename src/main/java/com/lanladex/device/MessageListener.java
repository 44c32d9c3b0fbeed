/*
 * ResponseHandler callback that is given a RichMessage through elementUpdated.
 */
package com.lanladex.device;

import app.invitation.RichMessage;
import net.talletra.ResponseHandler;

public interface MessageListener extends ResponseHandler {
    void elementUpdated(RichMessage invitation);
}
