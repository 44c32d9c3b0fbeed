package com.lanladex.roof.welcomexp.exceptions;

import com.lanladex.roof.exception.RoofException;

public class WelcomeShareCreationFailedException extends RoofException {

    public WelcomeShareCreationFailedException() {
    }

    @Override
    public int getErrorCode() {
        return 1003;
    }
}
