package com.lanladex.roof.fileio.exceptions;

import com.lanladex.roof.exception.RoofException;

public class FileIOUnavailableException extends RoofException {

    public FileIOUnavailableException() {
    }

    @Override
    public int getErrorCode() {
        return 4012;
    }
}
