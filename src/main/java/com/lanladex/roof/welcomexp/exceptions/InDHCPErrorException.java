package com.lanladex.roof.welcomexp.exceptions;

import com.lanladex.roof.exception.RoofException;

public class InDHCPErrorException extends RoofException {

    public InDHCPErrorException() {
    }

    @Override
    public int getErrorCode() {
        return 1004;
    }
}
