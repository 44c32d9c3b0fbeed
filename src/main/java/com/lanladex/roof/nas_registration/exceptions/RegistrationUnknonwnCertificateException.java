package com.lanladex.roof.nas_registration.exceptions;

import com.lanladex.roof.exception.RoofException;

public class RegistrationUnknonwnCertificateException extends RoofException {

    public RegistrationUnknonwnCertificateException() {
    }

    @Override
    public int getErrorCode() {
        return 2564;
    }
}
