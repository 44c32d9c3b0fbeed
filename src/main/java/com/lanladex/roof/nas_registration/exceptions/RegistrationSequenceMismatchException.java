package com.lanladex.roof.nas_registration.exceptions;

import com.lanladex.roof.exception.RoofException;

public class RegistrationSequenceMismatchException extends RoofException {

    public RegistrationSequenceMismatchException() {
    }

    @Override
    public int getErrorCode() {
        return 2556;
    }
}
