package com.lanladex.roof.exception;

public class UnknownErrorException extends RoofException {

    private final int code;

    public UnknownErrorException() {
        this(-1);
    }

    public UnknownErrorException(int code) {
        super("unknown error " + code);
        this.code = code;
    }

    @Override
    public int getErrorCode() {
        return code;
    }
}
