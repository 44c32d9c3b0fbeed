package com.lanladex.roof.nas_registration.exceptions;

import com.lanladex.roof.exception.RoofException;

public class RegistrationUnknownDeviceException extends RoofException {

    public RegistrationUnknownDeviceException() {
    }

    @Override
    public int getErrorCode() {
        return 2567;
    }
}
