/*
 * Unchecked base type for the exceptions that ExceptionFactory builds. MAPPER converts other
 * exceptions into it, and getErrorCode returns 0 unless a subclass overrides it.
 */
package com.lanladex.roof.exception;

import support.Transformer;

public class RoofException extends RuntimeException {

    public static final Transformer<Exception, RoofException> MAPPER = new RoofExceptionMapper();
    
    public RoofException() {
    }

    public RoofException(String message) {
        super(message);
    }

    public RoofException(Throwable cause) {
        super(cause);
    }

    public int getErrorCode() {
        return 0;
    }
}
