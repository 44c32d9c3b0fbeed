package com.lanladex.roof.fileio.exceptions;

import com.lanladex.roof.exception.RoofException;

public class InvalidNameException extends RoofException {

    public InvalidNameException() {
    }

    @Override
    public int getErrorCode() {
        return 4002;
    }
}
