package com.lanladex.roof.nas_config.exceptions;

import com.lanladex.roof.exception.RoofException;

public class GroupNotFoundException extends RoofException {

    public GroupNotFoundException() {
    }

    @Override
    public int getErrorCode() {
        return 2005;
    }
}
