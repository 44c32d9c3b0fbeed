package com.lanladex.roof.exception;

public class TimeoutException extends RoofException {

    public TimeoutException() {
    }

    @Override
    public int getErrorCode() {
        return 5002;
    }
}
