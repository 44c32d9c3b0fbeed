package com.lanladex.roof.nas_registration.exceptions;

import com.lanladex.roof.exception.RoofException;

public class RegistrationRevokedCertificateException extends RoofException {

    public RegistrationRevokedCertificateException() {
    }

    @Override
    public int getErrorCode() {
        return 2565;
    }
}
