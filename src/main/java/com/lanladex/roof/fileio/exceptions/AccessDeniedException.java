package com.lanladex.roof.fileio.exceptions;

import com.lanladex.roof.exception.RoofException;

public class AccessDeniedException extends RoofException {

    public AccessDeniedException() {
    }

    @Override
    public int getErrorCode() {
        return 4003;
    }
}
