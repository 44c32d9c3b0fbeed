package com.lanladex.roof.fileio.exceptions;

import com.lanladex.roof.exception.RoofException;

public class InvalidHandleException extends RoofException {

    public InvalidHandleException() {
    }

    @Override
    public int getErrorCode() {
        return 4008;
    }
}
