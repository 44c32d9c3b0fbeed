package com.lanladex.roof.nas_registration.exceptions;

import com.lanladex.roof.exception.RoofException;

public class RegistrationHeaderIntegrityCheckFailedException extends RoofException {

    public RegistrationHeaderIntegrityCheckFailedException() {
    }

    @Override
    public int getErrorCode() {
        return 2554;
    }
}
