package com.lanladex.roof.nas_registration.exceptions;

import com.lanladex.roof.exception.RoofException;

public class RegistrationExpiredCertificateException extends RoofException {

    public RegistrationExpiredCertificateException() {
    }

    @Override
    public int getErrorCode() {
        return 2566;
    }
}
