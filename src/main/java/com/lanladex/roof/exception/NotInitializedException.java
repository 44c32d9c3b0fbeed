package com.lanladex.roof.exception;

public class NotInitializedException extends RoofException {

    public NotInitializedException() {
    }
}
