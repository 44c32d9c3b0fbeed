package com.lanladex.roof.nas_registration.exceptions;

import com.lanladex.roof.exception.RoofException;

public class RegistrationDataIntegrityCheckFailedException extends RoofException {

    public RegistrationDataIntegrityCheckFailedException() {
    }

    @Override
    public int getErrorCode() {
        return 2555;
    }
}
