package com.lanladex.roof.nas_config.exceptions;

import com.lanladex.roof.exception.RoofException;

public class UserNameExceptionException extends RoofException {

    public UserNameExceptionException() {
    }

    @Override
    public int getErrorCode() {
        return 2001;
    }
}
