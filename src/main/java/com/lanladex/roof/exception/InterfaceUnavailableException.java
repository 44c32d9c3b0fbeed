package com.lanladex.roof.exception;

public class InterfaceUnavailableException extends RoofException {

    public InterfaceUnavailableException(String message) {
        super(message);
    }

    public InterfaceUnavailableException(Throwable cause) {
        super(cause);
    }
}
