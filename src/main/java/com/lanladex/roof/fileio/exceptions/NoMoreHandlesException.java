package com.lanladex.roof.fileio.exceptions;

import com.lanladex.roof.exception.RoofException;

public class NoMoreHandlesException extends RoofException {

    public NoMoreHandlesException() {
    }

    @Override
    public int getErrorCode() {
        return 4007;
    }
}
