package com.lanladex.device;

import app.certificate.DeviceRecord;
import net.talletra.ResponseHandler;

/**
 * Same method as MessageListener, so one method can implement both.
 */
public interface RequestListener extends ResponseHandler {
    void elementUpdated(DeviceRecord deviceRecord);
}
