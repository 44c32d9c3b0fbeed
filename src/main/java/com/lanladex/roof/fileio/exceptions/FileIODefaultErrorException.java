package com.lanladex.roof.fileio.exceptions;

import com.lanladex.roof.exception.RoofException;

public class FileIODefaultErrorException extends RoofException {

    public FileIODefaultErrorException() {
    }

    @Override
    public int getErrorCode() {
        return 4013;
    }
}
