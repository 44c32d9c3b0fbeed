package com.lanladex.roof.fileio.exceptions;

import com.lanladex.roof.exception.RoofException;

public class DoesNotExistException extends RoofException {

    public DoesNotExistException() {
    }

    @Override
    public int getErrorCode() {
        return 4006;
    }
}
