package com.lanladex.roof.nas_registration.exceptions;

import com.lanladex.roof.exception.RoofException;

public class RegistrationCertificateErrorException extends RoofException {

    public RegistrationCertificateErrorException() {
    }

    @Override
    public int getErrorCode() {
        return 2561;
    }
}
