package com.lanladex.roof.nas_authentication.exceptions;

import com.lanladex.roof.exception.RoofException;

public class UnknownTokenException extends RoofException {

    public UnknownTokenException() {
    }

    @Override
    public int getErrorCode() {
        return 2501;
    }
}
