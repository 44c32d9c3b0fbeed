package com.lanladex.roof.nas_registration.exceptions;

import com.lanladex.roof.exception.RoofException;

public class RegistrationConnectionTimeoutException extends RoofException {

    public RegistrationConnectionTimeoutException() {
    }

    @Override
    public int getErrorCode() {
        return 2552;
    }
}
