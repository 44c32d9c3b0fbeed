package com.lanladex.roof.nas_registration.exceptions;

import com.lanladex.roof.exception.RoofException;

public class RegistrationBufferTooSmallException extends RoofException {

    public RegistrationBufferTooSmallException() {
    }

    @Override
    public int getErrorCode() {
        return 2553;
    }
}
