package com.lanladex.roof.authentication.exceptions;

import com.lanladex.roof.exception.RoofException;

public class NotAllowedException extends RoofException {

    public NotAllowedException() {
    }

    @Override
    public int getErrorCode() {
        return 3002;
    }
}
