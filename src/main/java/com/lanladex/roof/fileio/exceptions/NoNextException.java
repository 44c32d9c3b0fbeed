package com.lanladex.roof.fileio.exceptions;

import com.lanladex.roof.exception.RoofException;

public class NoNextException extends RoofException {

    public NoNextException() {
    }

    @Override
    public int getErrorCode() {
        return 4004;
    }
}
