/*
 * ResponseHandler callback with the same elementUpdated signature as MessageListener.
 */
package com.lanladex.device;

import app.invitation.RichMessage;
import net.talletra.ResponseHandler;

public interface RequestListener extends ResponseHandler {
    void elementUpdated(RichMessage invitation);
}
