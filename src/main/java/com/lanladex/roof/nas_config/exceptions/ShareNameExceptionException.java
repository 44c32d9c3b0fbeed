package com.lanladex.roof.nas_config.exceptions;

import com.lanladex.roof.exception.RoofException;

public class ShareNameExceptionException extends RoofException {

    public ShareNameExceptionException() {
    }

    @Override
    public int getErrorCode() {
        return 2003;
    }
}
