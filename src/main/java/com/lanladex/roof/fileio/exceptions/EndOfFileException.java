package com.lanladex.roof.fileio.exceptions;

import com.lanladex.roof.exception.RoofException;

public class EndOfFileException extends RoofException {

    public EndOfFileException() {
    }

    @Override
    public int getErrorCode() {
        return 4009;
    }
}
