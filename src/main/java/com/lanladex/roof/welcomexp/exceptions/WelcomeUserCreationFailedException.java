package com.lanladex.roof.welcomexp.exceptions;

import com.lanladex.roof.exception.RoofException;

public class WelcomeUserCreationFailedException extends RoofException {

    public WelcomeUserCreationFailedException() {
    }

    @Override
    public int getErrorCode() {
        return 1002;
    }
}
