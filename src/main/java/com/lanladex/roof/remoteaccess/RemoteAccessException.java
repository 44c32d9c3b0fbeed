package com.lanladex.roof.remoteaccess;

import com.lanladex.roof.exception.RoofException;

/**
 * A remote access failure, carrying the native error code.
 */
public class RemoteAccessException extends RoofException {

    private final int error;

    public RemoteAccessException(int error) {
        super("remote access error " + error);
        this.error = error;
    }

    @Override
    public int getErrorCode() {
        return error;
    }
}
