package com.lanladex.roof.nas_authentication.exceptions;

import com.lanladex.roof.exception.RoofException;

public class CommunicationErrorException extends RoofException {

    public CommunicationErrorException() {
    }

    @Override
    public int getErrorCode() {
        return 2502;
    }
}
