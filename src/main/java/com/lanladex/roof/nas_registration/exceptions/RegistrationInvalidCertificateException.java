package com.lanladex.roof.nas_registration.exceptions;

import com.lanladex.roof.exception.RoofException;

public class RegistrationInvalidCertificateException extends RoofException {

    public RegistrationInvalidCertificateException() {
    }

    @Override
    public int getErrorCode() {
        return 2562;
    }
}
