package com.lanladex.roof.authentication.exceptions;

import com.lanladex.roof.exception.RoofException;

public class AuthenticationErrorException extends RoofException {

    public AuthenticationErrorException() {
    }

    @Override
    public int getErrorCode() {
        return 3001;
    }
}
