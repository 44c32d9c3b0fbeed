package com.lanladex.roof.fileio.exceptions;

import com.lanladex.roof.exception.RoofException;

public class InvalidPathException extends RoofException {

    public InvalidPathException() {
    }

    @Override
    public int getErrorCode() {
        return 4001;
    }
}
