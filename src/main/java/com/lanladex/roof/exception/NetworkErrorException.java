package com.lanladex.roof.exception;

public class NetworkErrorException extends RoofException {

    public NetworkErrorException() {
    }

    @Override
    public int getErrorCode() {
        return 5003;
    }
}
