package com.lanladex.roof.nas_registration.exceptions;

import com.lanladex.roof.exception.RoofException;

public class RegistrationConnectionErrorException extends RoofException {

    public RegistrationConnectionErrorException() {
    }

    @Override
    public int getErrorCode() {
        return 2551;
    }
}
