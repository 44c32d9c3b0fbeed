package com.lanladex.roof.nas_registration.exceptions;

import com.lanladex.roof.exception.RoofException;

public class RegistrationClientIsBusyException extends RoofException {

    public RegistrationClientIsBusyException() {
    }

    @Override
    public int getErrorCode() {
        return 2559;
    }
}
