package com.lanladex.roof.fileio.exceptions;

import com.lanladex.roof.exception.RoofException;

public class InvalidTypeException extends RoofException {

    public InvalidTypeException() {
    }

    @Override
    public int getErrorCode() {
        return 4005;
    }
}
