package com.lanladex.roof.nas_registration.exceptions;

import com.lanladex.roof.exception.RoofException;

public class RegistrationTLVErrorException extends RoofException {

    public RegistrationTLVErrorException() {
    }

    @Override
    public int getErrorCode() {
        return 2560;
    }
}
