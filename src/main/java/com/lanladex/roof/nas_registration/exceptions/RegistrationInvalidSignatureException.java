package com.lanladex.roof.nas_registration.exceptions;

import com.lanladex.roof.exception.RoofException;

public class RegistrationInvalidSignatureException extends RoofException {

    public RegistrationInvalidSignatureException() {
    }

    @Override
    public int getErrorCode() {
        return 2563;
    }
}
