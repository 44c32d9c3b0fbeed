package com.lanladex.roof.exception;

public class InterruptedException extends RoofException {

    public InterruptedException() {
    }

    @Override
    public int getErrorCode() {
        return 5004;
    }
}
