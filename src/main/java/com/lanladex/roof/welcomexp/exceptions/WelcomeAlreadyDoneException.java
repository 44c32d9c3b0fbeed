package com.lanladex.roof.welcomexp.exceptions;

import com.lanladex.roof.exception.RoofException;

public class WelcomeAlreadyDoneException extends RoofException {

    public WelcomeAlreadyDoneException() {
    }

    @Override
    public int getErrorCode() {
        return 1001;
    }
}
