package com.lanladex.roof.nas_registration.exceptions;

import com.lanladex.roof.exception.RoofException;

public class RegistrationMessageMismatchException extends RoofException {

    public RegistrationMessageMismatchException() {
    }

    @Override
    public int getErrorCode() {
        return 2558;
    }
}
