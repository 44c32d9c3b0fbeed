package com.lanladex.roof.fileio.exceptions;

import com.lanladex.roof.exception.RoofException;

public class RootReachedException extends RoofException {

    public RootReachedException() {
    }

    @Override
    public int getErrorCode() {
        return 4010;
    }
}
