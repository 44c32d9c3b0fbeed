package com.lanladex.device;

import app.certificate.DeviceRecord;
import net.talletra.ResponseHandler;

/**
 * Same method as RequestListener, so one method can implement both.
 */
public interface MessageListener extends ResponseHandler {
    void elementUpdated(DeviceRecord deviceRecord);
}
