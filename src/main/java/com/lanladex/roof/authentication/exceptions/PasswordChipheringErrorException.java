package com.lanladex.roof.authentication.exceptions;

import com.lanladex.roof.exception.RoofException;

public class PasswordChipheringErrorException extends RoofException {

    public PasswordChipheringErrorException() {
    }

    @Override
    public int getErrorCode() {
        return 3003;
    }
}
