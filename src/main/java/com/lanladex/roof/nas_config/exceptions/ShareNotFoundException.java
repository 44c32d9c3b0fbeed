package com.lanladex.roof.nas_config.exceptions;

import com.lanladex.roof.exception.RoofException;

public class ShareNotFoundException extends RoofException {

    public ShareNotFoundException() {
    }

    @Override
    public int getErrorCode() {
        return 2004;
    }
}
