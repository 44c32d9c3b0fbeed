package com.lanladex.roof.fileio.exceptions;

import com.lanladex.roof.exception.RoofException;

public class WrongURIException extends RoofException {

    public WrongURIException() {
    }

    @Override
    public int getErrorCode() {
        return 4011;
    }
}
