package com.lanladex.roof.exception;

public class ErrorException extends RoofException {

    public ErrorException() {
    }

    @Override
    public int getErrorCode() {
        return 5001;
    }
}
