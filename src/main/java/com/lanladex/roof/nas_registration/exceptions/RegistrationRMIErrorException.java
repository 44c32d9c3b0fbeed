package com.lanladex.roof.nas_registration.exceptions;

import com.lanladex.roof.exception.RoofException;

public class RegistrationRMIErrorException extends RoofException {

    public RegistrationRMIErrorException() {
    }

    @Override
    public int getErrorCode() {
        return 2557;
    }
}
