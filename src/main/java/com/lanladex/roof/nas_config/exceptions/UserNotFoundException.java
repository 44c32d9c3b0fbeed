package com.lanladex.roof.nas_config.exceptions;

import com.lanladex.roof.exception.RoofException;

public class UserNotFoundException extends RoofException {

    public UserNotFoundException() {
    }

    @Override
    public int getErrorCode() {
        return 2002;
    }
}
